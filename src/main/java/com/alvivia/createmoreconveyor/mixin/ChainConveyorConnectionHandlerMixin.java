/*
 * Client-side connection placement. isChain is widened so connector items can start a link.
 * validateAndConnect is fully replaced with a version that uses each connector type's maximum
 * range and cost. The shared static firstPos and firstDim hold the first selected endpoint. A
 * real, non-simulated success sends the connection packet to the server and then clears that
 * selection. Simulated calls only validate and show the item requirement overlay.
 */
package com.alvivia.createmoreconveyor.mixin;

import com.alvivia.createmoreconveyor.content.connector.ConnectorTypes;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.equipment.blueprint.BlueprintOverlayRenderer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionHandler;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionPacket;
import com.simibubi.create.foundation.utility.CreateLang;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChainConveyorConnectionHandler.class, remap = false)
abstract class ChainConveyorConnectionHandlerMixin {

    @Shadow
    private static BlockPos firstPos;

    @Shadow
    private static ResourceKey<Level> firstDim;

    @Inject(method = "isChain", at = @At("HEAD"), cancellable = true)
    private static void cmc$allowConnectorItems(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // A stack counts as a chain if it is vanilla chain or maps to a non-CHAIN connector type.
        // Anything else falls through to the original check.
        if (stack.is(Items.CHAIN) || ConnectorTypes.fromStack(stack) != ConnectorType.CHAIN) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "validateAndConnect", at = @At("HEAD"), cancellable = true)
    private static void cmc$validateConnector(LevelAccessor level, BlockPos pos, Player player, ItemStack chain,
                                              boolean simulate, CallbackInfoReturnable<Boolean> cir) {
        // Sneaking during a real attempt reports the selection as cleared and returns false.
        if (!simulate && player.isShiftKeyDown()) {
            CreateLang.translate("chain_conveyor.selection_cleared")
                    .sendStatus(player);
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }
        // With no first endpoint, or the same block clicked twice, it returns false without a
        // message.
        if (firstPos == null || pos.equals(firstPos)) {
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }

        // An item that is not vanilla chain but still maps to CHAIN is not a connector, so it is
        // rejected.
        ConnectorType type = chain.is(Items.CHAIN) ? ConnectorType.CHAIN : ConnectorTypes.fromStack(chain);
        if (type == ConnectorType.CHAIN && !chain.is(Items.CHAIN)) {
            cir.setReturnValue(false);
            cir.cancel();
            return;
        }

        int globalMax = AllConfigs.server().kinetics.maxChainConveyorLength.get();
        int connectorLimit = type.effectiveMaxRange(globalMax);
        // Squares are compared, with a tiny margin added so a distance exactly at the type's limit
        // passes despite floating-point error.
        double distanceCheck = connectorLimit + .0001;
        double actualDistance = cmc$distanceBetween(pos, firstPos);
        if (actualDistance * actualDistance > distanceCheck * distanceCheck) {
            cir.setReturnValue(cmc$fail("chain_conveyor.too_far"));
            cir.cancel();
            return;
        }
        // 6.25 is 2.5 squared, so block centers less than 2.5 apart are too close.
        if (actualDistance * actualDistance < 6.25D) {
            cir.setReturnValue(cmc$fail("chain_conveyor.too_close"));
            cir.cancel();
            return;
        }

        Vec3 diff = Vec3.atLowerCornerOf(pos.subtract(firstPos));
        // 1.5 is taken off the horizontal span before the slope test. For example, diff (3,2,0)
        // gives 1.5 and a slope of 2/1.5, which is too steep. Diff (4,2,0) gives 2.5 and a slope
        // of 0.8, which passes. Diff (1,5,0) gives -0.5, which counts as vertical.
        double horizontalDistance = diff.multiply(1, 0, 1).length() - 1.5;
        if (horizontalDistance <= 0) {
            cir.setReturnValue(cmc$fail("chain_conveyor.cannot_connect_vertically"));
            cir.cancel();
            return;
        }
        if (Math.abs(diff.y) / horizontalDistance > 1) {
            cir.setReturnValue(cmc$fail("chain_conveyor.too_steep"));
            cir.cancel();
            return;
        }

        BlockEntity sourceEntity = level.getBlockEntity(firstPos);
        BlockEntity targetEntity = level.getBlockEntity(pos);
        if (!(sourceEntity instanceof ChainConveyorBlockEntity source) || !(targetEntity instanceof ChainConveyorBlockEntity target)) {
            cir.setReturnValue(cmc$fail("chain_conveyor.blocks_invalid"));
            cir.cancel();
            return;
        }
        // Connections are stored relative to their owner, so the duplicate check looks up firstPos
        // minus pos in the target's set.
        if (target.connections.size() >= AllConfigs.server().kinetics.maxChainConveyorConnections.get()) {
            cir.setReturnValue(cmc$fail("chain_conveyor.cannot_add_more_connections"));
            cir.cancel();
            return;
        }
        if (target.connections.contains(firstPos.subtract(pos))) {
            cir.setReturnValue(cmc$fail("chain_conveyor.already_connected"));
            cir.cancel();
            return;
        }

        int baseCost = ChainConveyorBlockEntity.getChainCost(pos.subtract(firstPos));
        int connectorCost = Math.max(type.costFor(baseCost), 0);
        if (!player.isCreative()) {
            // The true argument only checks whether the inventory holds enough; nothing is taken
            // on the client.
            boolean hasEnough = ChainConveyorBlockEntity.getChainsFromInventory(player, chain, connectorCost, true);
            if (simulate) {
                BlueprintOverlayRenderer.displayChainRequirements(type.asItem(), connectorCost, hasEnough);
            }
            if (!hasEnough) {
                cir.setReturnValue(cmc$fail("chain_conveyor.not_enough_chains"));
                cir.cancel();
                return;
            }
        } else if (simulate) {
            BlueprintOverlayRenderer.displayChainRequirements(type.asItem(), connectorCost, true);
        }

        // A simulated call stops after validation. A real call sends the packet, blanks the status
        // line and resets the shared selection.
        if (simulate) {
            cir.setReturnValue(true);
            cir.cancel();
            return;
        }

        CatnipServices.NETWORK.sendToServer(new ChainConveyorConnectionPacket(firstPos, pos, chain, true));
        CreateLang.text("")
                .sendStatus(player);
        firstPos = null;
        firstDim = null;
        cir.setReturnValue(true);
        cir.cancel();
    }

    /**
     * Sends the red status message to the local client player and returns false, so callers can
     * pass the result straight to setReturnValue.
     */
    private static boolean cmc$fail(String message) {
        CreateLang.translate(message)
                .style(ChatFormatting.RED)
                .sendStatus(Minecraft.getInstance().player);
        return false;
    }

    private static double cmc$distanceBetween(BlockPos a, BlockPos b) {
        // Distance from the center of a to the center of b.
        return Math.sqrt(a.distToCenterSqr(b.getX() + .5, b.getY() + .5, b.getZ() + .5));
    }
}
