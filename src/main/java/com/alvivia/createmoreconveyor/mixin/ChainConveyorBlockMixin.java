/*
 * On a sneak-wrench of a chain conveyor, gives the player back the connector items for every
 * connection at each connector's cost, and stops the block entity's own drops. It then runs
 * IWrenchable's default removal and returns its result in place of the block's own. A thread-local
 * flag keeps the injection from acting again while that default call runs.
 */
package com.alvivia.createmoreconveyor.mixin;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlock;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChainConveyorBlock.class, remap = false)
abstract class ChainConveyorBlockMixin implements IWrenchable {

    // Set while the usual wrench removal runs, so this injection is skipped if it is re-entered
    @Unique
    private static final ThreadLocal<Boolean> cmc$reentrancyGuard = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Inject(method = "onSneakWrenched", at = @At("HEAD"), cancellable = true)
    private void cmc$performCustomRefund(BlockState state, UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        if (cmc$reentrancyGuard.get()) {
            return;
        }
        Player player = context.getPlayer();
        // With no player, nothing is refunded or cancelled, and the original method runs
        // unchanged.
        if (player == null) {
            return;
        }

        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        ((ChainConveyorBlock) (Object) this).withBlockEntityDo(level, pos, be -> {
            // Drops are cancelled before the creative check, so a creative-mode removal yields
            // neither drops nor a refund.
            be.cancelDrops = true;
            if (player.isCreative()) {
                return;
            }
            // Entities without the connector storage are refunded plain chain at the base cost for
            // each connection.
            if (be instanceof ChainConveyorConnectorStorage storage) {
                for (BlockPos targetPos : be.connections) {
                    ConnectorType type = storage.cmc$getConnectorType(targetPos);
                    int totalCost = type.costFor(ChainConveyorBlockEntity.getChainCost(targetPos));
                    cmc$refundConnector(player, type, totalCost);
                }
            } else {
                for (BlockPos targetPos : be.connections) {
                    int totalCost = ChainConveyorBlockEntity.getChainCost(targetPos);
                    cmc$refundConnector(player, ConnectorType.CHAIN, totalCost);
                }
            }
        });

        // The usual wrench removal is IWrenchable's own body. The block's override is skipped, as
        // it would hand out plain chains as well. Its result is returned in place of the
        // original. finally resets the guard even if the call throws.
        cmc$reentrancyGuard.set(Boolean.TRUE);
        try {
            InteractionResult result = IWrenchable.super.onSneakWrenched(state, context);
            cir.setReturnValue(result);
        } finally {
            cmc$reentrancyGuard.set(Boolean.FALSE);
        }
    }

    @Unique
    private static void cmc$refundConnector(Player player, ConnectorType type, int totalCost) {
        // A negative cost is treated as zero. Items are returned in stacks of at most 64, e.g. 130
        // becomes 64, 64 and 2.
        int remaining = Math.max(totalCost, 0);
        while (remaining > 0) {
            int batch = Math.min(remaining, 64);
            player.getInventory().placeItemBackInInventory(type.createStack(batch), false);
            remaining -= batch;
        }
    }
}
