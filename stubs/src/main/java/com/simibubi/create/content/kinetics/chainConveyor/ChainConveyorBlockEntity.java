package com.simibubi.create.content.kinetics.chainConveyor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Create's chain conveyor block entity: its links, kept as offsets from this block,
 * with the geometry of each, their cost in chains, their saving and loading, and what happens to
 * them when one is destroyed or the block is broken.
 */
public class ChainConveyorBlockEntity extends BlockEntity {
    /** A link's chain runs from the centre of this block to the centre of the other. */
    public record ConnectionStats(Vec3 start, Vec3 end, float chainLength) {
    }

    public Set<BlockPos> connections = new HashSet<>();
    public Map<BlockPos, ConnectionStats> connectionStats = new HashMap<>();
    public BlockPos chainDestroyedEffectToSend;
    /** Set before a removal whose chains are handed back otherwise, such as a sneak-wrench. */
    public boolean cancelDrops;
    private float speed;

    public ChainConveyorBlockEntity(final BlockPos pos, final BlockState state) {
        super(pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(final float speed) {
        this.speed = speed;
    }

    /** One chain per 2.5 blocks of the link, rounded, and at least one. */
    public static int getChainCost(final BlockPos connection) {
        return Math.max(1, (int) Math.round(Vec3.atLowerCornerOf(connection).length() / 2.5));
    }

    /** Counts (simulate) or takes items like the given stack from the player's inventory. */
    public static boolean getChainsFromInventory(final Player player, final ItemStack chain, final int cost,
                                                 final boolean simulate) {
        final List<ItemStack> items = player.getInventory().items;
        int found = 0;
        for (final ItemStack stack : items) {
            if (ItemStack.isSameItem(stack, chain)) {
                found += stack.getCount();
            }
        }
        if (found < cost) {
            return false;
        }
        if (!simulate) {
            int remaining = cost;
            for (final ItemStack stack : items) {
                if (remaining > 0 && ItemStack.isSameItem(stack, chain)) {
                    final int taken = Math.min(remaining, stack.getCount());
                    stack.shrink(taken);
                    remaining -= taken;
                }
            }
        }
        return true;
    }

    /** Links this block to the one at the absolute position; false when already linked. */
    public boolean addConnectionTo(final BlockPos target) {
        final BlockPos offset = target.subtract(worldPosition);
        if (!connections.add(offset)) {
            return false;
        }
        connectionStats.put(offset, statsFor(offset));
        return true;
    }

    /** Unlinks the block at the absolute position; false when it was not linked. */
    public boolean removeConnectionTo(final BlockPos target) {
        final BlockPos offset = target.subtract(worldPosition);
        if (!connections.remove(offset)) {
            return false;
        }
        connectionStats.remove(offset);
        return true;
    }

    /** Hands out count points spread evenly along the link's chain; false when the link has none. */
    public boolean forPointsAlongChains(final BlockPos connection, final int count, final Consumer<Vec3> callback) {
        final ConnectionStats stats = connectionStats.get(connection);
        if (stats == null) {
            return false;
        }
        final Vec3 span = stats.end().subtract(stats.start());
        for (int i = 0; i < count; i++) {
            callback.accept(stats.start().add(span.scale((i + 0.5) / count)));
        }
        return true;
    }

    /** A link was destroyed: shows the effect to clients and drops its plain chains. */
    public void chainDestroyed(final BlockPos target, final boolean spawnDrops, final boolean sendEffect) {
        if (sendEffect) {
            chainDestroyedEffectToSend = target;
            sendData();
        }
        if (!spawnDrops) {
            return;
        }
        final int cost = getChainCost(target);
        if (!forPointsAlongChains(target, cost, point ->
                level.addFreshEntity(new ItemEntity(level, point.x, point.y, point.z, new ItemStack(Items.CHAIN))))) {
            Block.popResource(level, worldPosition, new ItemStack(Items.CHAIN, cost));
        }
    }

    /** The block is broken: each link is destroyed, with drops unless cancelled, and unlinked at its far end. */
    public void destroy() {
        for (final BlockPos offset : List.copyOf(connections)) {
            chainDestroyed(offset, !cancelDrops, false);
            if (level.getBlockEntity(worldPosition.offset(offset)) instanceof ChainConveyorBlockEntity other) {
                other.removeConnectionTo(worldPosition);
            }
        }
    }

    /** Sends this block entity's client data to the clients. */
    public void sendData() {
        final CompoundTag tag = new CompoundTag();
        write(tag, null, true);
        level.clientUpdates.add(tag);
    }

    public void write(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        final ListTag list = new ListTag();
        for (final BlockPos offset : connections) {
            list.add(NbtUtils.writeBlockPos(offset));
        }
        tag.put("Connections", list);
        if (clientPacket && chainDestroyedEffectToSend != null) {
            tag.put("DestroyEffect", NbtUtils.writeBlockPos(chainDestroyedEffectToSend));
            chainDestroyedEffectToSend = null;
        }
    }

    public void read(final CompoundTag tag, final HolderLookup.Provider registries, final boolean clientPacket) {
        connections.clear();
        connectionStats.clear();
        for (final Tag entry : tag.getList("Connections", Tag.TAG_INT_ARRAY)) {
            NbtUtils.readBlockPos(entry).ifPresent(offset -> {
                connections.add(offset);
                connectionStats.put(offset, statsFor(offset));
            });
        }
    }

    private ConnectionStats statsFor(final BlockPos offset) {
        final Vec3 start = Vec3.atCenterOf(worldPosition);
        final Vec3 end = Vec3.atCenterOf(worldPosition.offset(offset));
        return new ConnectionStats(start, end, (float) start.distanceTo(end));
    }
}
