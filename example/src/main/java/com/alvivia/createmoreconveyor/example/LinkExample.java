/*
 * Builds a world with two chain conveyors in code and makes the two right-clicks a player would
 * make to link them through Create's connection handler, then prints what the link left behind.
 * main loads the mods and a default server config before it looks up the item. It places both
 * conveyors on the x axis and puts the player near the second one, holding 64 of the item. The
 * client instance gets the same level and player before the clicks. The printed lines then read
 * the connections and the connector type stored on each end through ChainConveyorConnectorStorage.
 */
package com.alvivia.createmoreconveyor.example;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlock;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionHandler;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModLoader;

/**
 * Links two chain conveyors the way a player does, with the mod loaded on the stand-in host.
 * Arguments: an item id (such as iron_nugget, create:zinc_nugget or stick) and the distance in
 * blocks between the two conveyors. The player holds a stack of 64 of the item.
 */
public final class LinkExample {
    private LinkExample() {
    }

    public static void main(final String[] args) throws IOException {
        // Missing arguments fall back to iron nuggets and 20 blocks; a second argument that is not
        // a number makes parseInt throw NumberFormatException.
        final String itemId = args.length > 0 ? args[0] : "iron_nugget";
        final int distance = args.length > 1 ? Integer.parseInt(args[1]) : 20;

        // Mods load before their server configs are read and before any item id is resolved, so
        // the item lookup below comes after both.
        ModLoader.loadMods();
        // A new world without a serverconfig file: every connector setting has its default.
        ModLoader.loadServerConfigs(Files.createTempDirectory("cmc-world"));
        // ResourceLocation.parse reads an id with no namespace as a minecraft id, so "stick"
        // becomes minecraft:stick; an unregistered id stops the run with IllegalArgumentException.
        final Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(itemId))
                .orElseThrow(() -> new IllegalArgumentException("Unknown item " + itemId));

        final Level level = new Level();
        final ChainConveyorBlock block = new ChainConveyorBlock();
        final BlockPos first = new BlockPos(0, 64, 0);
        // The second conveyor sits distance blocks east at the same height; a distance of 20 gives
        // (20, 64, 0).
        final BlockPos second = first.offset(distance, 0, 0);
        level.setBlockAndUpdate(first, block.defaultBlockState());
        level.setBlockAndUpdate(second, block.defaultBlockState());

        final ServerPlayer player = new ServerPlayer(level);
        // The player stands 2 blocks from the second conveyor's center along z, at the end the
        // second click targets.
        player.setPos(second.getX() + 0.5, second.getY(), second.getZ() + 2.5);
        player.getInventory().setItem(0, new ItemStack(item, 64));
        // Both clicks go through Create's client-side handler, so the client instance is pointed
        // at this level and player first.
        Minecraft.getInstance().level = level;
        Minecraft.getInstance().player = player;

        // The first result says whether the held item was accepted and the first conveyor
        // selected; the second click's result is not kept, because the connection checks below
        // show whether it linked.
        final boolean selected = ChainConveyorConnectionHandler.onItemUsedOnBlock(level, first, player, player.getMainHandItem());
        ChainConveyorConnectionHandler.onItemUsedOnBlock(level, second, player, player.getMainHandItem());

        final ChainConveyorBlockEntity firstEnd = (ChainConveyorBlockEntity) level.getBlockEntity(first);
        final ChainConveyorBlockEntity secondEnd = (ChainConveyorBlockEntity) level.getBlockEntity(second);
        // Each end stores its link as the offset to the other end, so the first holds (distance,
        // 0, 0) and the second holds the negation.
        final BlockPos forward = second.subtract(first);
        final BlockPos back = first.subtract(second);
        System.out.println("first conveyor selected: " + selected);
        System.out.println("status line: " + (player.getStatusLine() == null ? "(none)" : "\"" + player.getStatusLine().getString() + "\""));
        // A link counts only when both block entities hold their offset, since each end records it
        // separately.
        System.out.println("linked: " + (firstEnd.connections.contains(forward) && secondEnd.connections.contains(back)));
        System.out.println("type stored at first end: " + storedType(firstEnd, forward));
        System.out.println("type stored at second end: " + storedType(secondEnd, back));
        // After a successful link in survival, the stack has fallen by the link's cost.
        System.out.println("left in hand: " + player.getMainHandItem());
    }

    private static String storedType(final ChainConveyorBlockEntity be, final BlockPos offset) {
        // The type is keyed by the same offset as the connection; "none" means no type was stored
        // at that offset, for example when linking failed.
        final Object type = ((ChainConveyorConnectorStorage) be).cmc$getAllConnectorTypes().get(offset);
        return type == null ? "none" : type.toString();
    }
}
