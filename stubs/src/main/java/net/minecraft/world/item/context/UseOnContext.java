package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's UseOnContext: who used an item on which block of which world. */
public class UseOnContext {
    private final Level level;
    private final Player player;
    private final BlockPos clickedPos;

    /**
     * The game's public constructor takes a player, a hand and a BlockHitResult instead.
     */
    public UseOnContext(final Level level, final Player player, final BlockPos clickedPos) {
        this.level = level;
        this.player = player;
        this.clickedPos = clickedPos;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }
}
