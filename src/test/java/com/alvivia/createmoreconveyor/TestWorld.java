package com.alvivia.createmoreconveyor;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.equipment.blueprint.BlueprintOverlayRenderer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlock;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionHandler;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionPacket;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;

/**
 * A world on the stand-in host with the mod loaded and its config at the defaults: chain
 * conveyors, a survival player standing at A, and the client showing both.
 */
public final class TestWorld {
    public static final BlockPos A = new BlockPos(0, 64, 0);

    public final Level level = new Level();
    public final ServerPlayer player = new ServerPlayer(level);
    private final ChainConveyorBlock block = new ChainConveyorBlock();

    public TestWorld() {
        // A world folder without a serverconfig file.
        ModLoader.loadServerConfigs(Path.of("target", "world-without-config"));
        player.setPos(A.getX() + 0.5, A.getY() + 1, A.getZ() + 0.5);
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().getBlockEntityRenderDispatcher().camera.setPosition(Vec3.atCenterOf(A));
        VisualizationManager.backendOn = false;
        BlueprintOverlayRenderer.chainRequirement = ItemStack.EMPTY;
    }

    /** Loads the world folder's server config, written with these [connectors] lines. */
    public static void loadConfig(final Path world, final String connectors) throws IOException {
        final Path file = world.resolve("serverconfig/createmoreconveyor-server.toml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "[connectors]\n" + connectors);
        ModLoader.loadServerConfigs(world);
    }

    public ChainConveyorBlockEntity conveyor(final BlockPos pos) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return be(pos);
    }

    public ChainConveyorBlockEntity be(final BlockPos pos) {
        return (ChainConveyorBlockEntity) level.getBlockEntity(pos);
    }

    public Map<BlockPos, ConnectorType> types(final BlockPos pos) {
        return ((ChainConveyorConnectorStorage) be(pos)).cmc$getAllConnectorTypes();
    }

    public void hold(final Item item, final int count) {
        player.getInventory().setItem(0, new ItemStack(item, count));
    }

    /** A right-click with the held item, through Create's click flow. */
    public boolean click(final BlockPos pos) {
        return ChainConveyorConnectionHandler.onItemUsedOnBlock(level, pos, player, player.getMainHandItem());
    }

    /** A sneaking click, which clears any selection left by a failed link. */
    public void clearSelection(final BlockPos pos) {
        player.setShiftKeyDown(true);
        click(pos);
        player.setShiftKeyDown(false);
    }

    /** The server applies a link packet sent from the player standing at the far end. */
    public void sendLink(final BlockPos from, final BlockPos to, final ItemStack item, final boolean connect) {
        player.setPos(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
        new ChainConveyorConnectionPacket(from, to, item, connect).handle(player);
    }

    public Component status() {
        return player.getStatusLine();
    }
}
