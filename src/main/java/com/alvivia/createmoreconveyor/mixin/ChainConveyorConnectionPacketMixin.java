/*
 * Server-side handling of connection packets. maxRange is widened so packets for longer connectors
 * are accepted. applySettings is fully replaced: a connect checks the connector type and its
 * range, links both ends, charges the type's cost and records the type on both sides. A disconnect
 * refunds the connector items, fires the destroyed effect without drops, and removes both links
 * and their stored types.
 */
package com.alvivia.createmoreconveyor.mixin;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.connector.ConnectorTypes;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionPacket;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChainConveyorConnectionPacket.class, remap = false)
public abstract class ChainConveyorConnectionPacketMixin {

    @Shadow
    private BlockPos targetPos;

    @Shadow
    private boolean connect;

    @Shadow
    private ItemStack chain;

    @Shadow
    protected abstract int maxRange();

    @Inject(method = "maxRange", at = @At("HEAD"), cancellable = true)
    private void cmc$extendPacketRange(CallbackInfoReturnable<Integer> cir) {
        // A connect uses the carried item's type. A disconnect does not know the type yet, so it
        // takes the largest range of any type. 16 is added as slack, e.g. a global limit of 32 and
        // a best type range of 64 give 80.
        int globalMax = AllConfigs.server().kinetics.maxChainConveyorLength.get();
        int connectorLimit;
        if (connect) {
            connectorLimit = ConnectorTypes.fromStack(chain).effectiveMaxRange(globalMax);
        } else {
            connectorLimit = globalMax;
            for (ConnectorType candidate : ConnectorType.values()) {
                connectorLimit = Math.max(connectorLimit, candidate.effectiveMaxRange(globalMax));
            }
        }
        cir.setReturnValue(Math.max(globalMax, connectorLimit) + 16);
    }

    @Inject(method = "applySettings", at = @At("HEAD"), cancellable = true)
    private void cmc$applyConnectorSettings(ServerPlayer player, ChainConveyorBlockEntity be, CallbackInfo ci) {
        // If the target is not a chain conveyor, nothing happens. The original is cancelled on
        // every path, so it never runs.
        if (!(be.getLevel().getBlockEntity(targetPos) instanceof ChainConveyorBlockEntity other)) {
            ci.cancel();
            return;
        }
        ci.cancel();

        BlockPos relative = targetPos.subtract(be.getBlockPos());
        // A connect reads the type from the carried stack. A disconnect reads the type stored on
        // this end, falling back to CHAIN when the entity has no storage.
        ConnectorType type = connect
                ? ConnectorTypes.fromStack(chain)
                : (be instanceof ChainConveyorConnectorStorage storage
                ? storage.cmc$getConnectorType(relative)
                : ConnectorType.CHAIN);
        if (connect && type == ConnectorType.CHAIN && !chain.is(Items.CHAIN)) {
            return;
        }

        int globalMax = AllConfigs.server().kinetics.maxChainConveyorLength.get();
        int connectorLimit = type.effectiveMaxRange(globalMax);
        double allowedRange = connectorLimit + .0001;
        double actualDistance = Math.sqrt(be.getBlockPos().distToCenterSqr(targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5));
        // Range is checked only when connecting, so any existing link can still be removed.
        if (connect && actualDistance * actualDistance > allowedRange * allowedRange) {
            return;
        }

        int baseCost = ChainConveyorBlockEntity.getChainCost(relative);
        int connectorCost = Math.max(type.costFor(baseCost), 0);

        if (connect) {
            if (!player.isCreative()) {
                // A dry run checks that the player can pay before either end is linked.
                if (!ChainConveyorBlockEntity.getChainsFromInventory(player, chain, connectorCost, true)) {
                    return;
                }
            }
            if (!other.addConnectionTo(be.getBlockPos())) {
                return;
            }
            // If this end fails to link, the other end's new link is undone so neither side is
            // left half-connected.
            if (!be.addConnectionTo(targetPos)) {
                other.removeConnectionTo(be.getBlockPos());
                return;
            }
            // The items are taken only once both ends are linked, so a failed link costs nothing.
            if (!player.isCreative()) {
                ChainConveyorBlockEntity.getChainsFromInventory(player, chain, connectorCost, false);
            }
            // Each end stores the type under its own offset; back is relative negated.
            if (be instanceof ChainConveyorConnectorStorage storage && be.connections.contains(relative)) {
                storage.cmc$setConnectorType(relative, type);
            }
            if (other instanceof ChainConveyorConnectorStorage otherStorage) {
                BlockPos back = be.getBlockPos().subtract(targetPos);
                if (other.connections.contains(back)) {
                    otherStorage.cmc$setConnectorType(back, type);
                }
            }
            return;
        }

        // A disconnect only proceeds if this end really holds the link.
        if (be.connections == null || !be.connections.contains(relative)) {
            return;
        }

        if (!player.isCreative()) {
            // The refund is given in stacks of at most 64.
            int remaining = connectorCost;
            while (remaining > 0) {
                int batch = Math.min(remaining, 64);
                player.getInventory().placeItemBackInInventory(type.createStack(batch), false);
                remaining -= batch;
            }
        }
        // spawnDrops is false, so the chainDestroyed replacement in the block entity mixin sends
        // only the effect and drops nothing, and the refund above is not doubled.
        be.chainDestroyed(relative, false, true);
        be.getLevel().playSound(null, player.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS);
        // Each successful removeConnectionTo also clears that end's type through the block entity
        // hook. The explicit removals below clear both ends regardless of those results.
        other.removeConnectionTo(be.getBlockPos());
        be.removeConnectionTo(targetPos);
        if (be instanceof ChainConveyorConnectorStorage storage) {
            storage.cmc$removeConnectorType(relative);
        }
        if (other instanceof ChainConveyorConnectorStorage otherStorage) {
            otherStorage.cmc$removeConnectorType(be.getBlockPos().subtract(targetPos));
        }
    }
}
