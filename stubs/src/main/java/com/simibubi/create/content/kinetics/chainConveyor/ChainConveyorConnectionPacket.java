package com.simibubi.create.content.kinetics.chainConveyor;

import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.net.base.ServerboundPacketPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Create's packet that links (connect) or unlinks two chain conveyors: pos is the
 * conveyor it configures, targetPos the other end, chain the item the link is made of.
 */
public class ChainConveyorConnectionPacket implements ServerboundPacketPayload {
    private BlockPos pos;
    private BlockPos targetPos;
    private ItemStack chain;
    private boolean connect;

    public ChainConveyorConnectionPacket(final BlockPos pos, final BlockPos targetPos, final ItemStack chain, final boolean connect) {
        this.pos = pos;
        this.targetPos = targetPos;
        this.chain = chain;
        this.connect = connect;
    }

    /** On the server: the conveyor at pos, if the player is within maxRange of it, is configured. */
    @Override
    public void handle(final ServerPlayer player) {
        if (!(player.level().getBlockEntity(pos) instanceof ChainConveyorBlockEntity be)) {
            return;
        }
        final int range = maxRange();
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > (double) range * range) {
            return;
        }
        applySettings(player, be);
    }

    /** The player may stand at the far end of the longest link. */
    protected int maxRange() {
        return AllConfigs.server().kinetics.maxChainConveyorLength.get() + 16;
    }

    /** Create's plain link of chains: paid and refunded in chains. */
    protected void applySettings(final ServerPlayer player, final ChainConveyorBlockEntity be) {
        if (!(be.getLevel().getBlockEntity(targetPos) instanceof ChainConveyorBlockEntity other)) {
            return;
        }
        final BlockPos offset = targetPos.subtract(be.getBlockPos());
        final int cost = ChainConveyorBlockEntity.getChainCost(offset);
        if (connect) {
            if (player.isCreative() || ChainConveyorBlockEntity.getChainsFromInventory(player, chain, cost, false)) {
                be.addConnectionTo(targetPos);
                other.addConnectionTo(be.getBlockPos());
            }
            return;
        }
        if (!player.isCreative()) {
            player.getInventory().placeItemBackInInventory(new ItemStack(Items.CHAIN, cost), false);
        }
        be.chainDestroyed(offset, false, true);
        other.removeConnectionTo(be.getBlockPos());
        be.removeConnectionTo(targetPos);
    }
}
