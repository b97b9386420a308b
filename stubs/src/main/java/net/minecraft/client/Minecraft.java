package net.minecraft.client;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for the Minecraft client: the host sets the world and player it shows. */
public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /**
     * Typed as Level here, whereas in the game this field is a ClientLevel.
     */
    public Level level;
    public Player player;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();

    private Minecraft() {
    }

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }
}
