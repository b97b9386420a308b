package com.simibubi.create.content.kinetics.chainConveyor;

import com.simibubi.create.foundation.utility.CreateLang;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Create's client-side linking of chain conveyors: a first click with a chain selects
 * a conveyor, a second click elsewhere validates the link and asks the server to make it.
 */
public class ChainConveyorConnectionHandler {
    private static BlockPos firstPos;
    private static ResourceKey<Level> firstDim;

    /**
     * The player right-clicked the block with the stack; answers whether the click was used. A
     * sneaking second click clears the selection.
     */
    public static boolean onItemUsedOnBlock(final Level level, final BlockPos pos, final Player player, final ItemStack stack) {
        if (!isChain(stack)) {
            return false;
        }
        if (firstPos == null || !level.dimension().equals(firstDim)) {
            if (!(level.getBlockEntity(pos) instanceof ChainConveyorBlockEntity)) {
                return false;
            }
            firstPos = pos;
            firstDim = level.dimension();
            return true;
        }
        validateAndConnect(level, pos, player, stack, false);
        if (player.isShiftKeyDown()) {
            firstPos = null;
            firstDim = null;
        }
        return true;
    }

    /** Each client tick, with a conveyor selected: checks the aimed-at block without connecting. */
    public static void clientTick(final Level level, final Player player, final BlockPos aimedAt) {
        if (firstPos != null && aimedAt != null && isChain(player.getMainHandItem())) {
            validateAndConnect(level, aimedAt, player, player.getMainHandItem(), true);
        }
    }

    public static boolean isChain(final ItemStack stack) {
        return stack.is(Items.CHAIN);
    }

    /** Create's plain check, within its own length limit, then the request to the server. */
    public static boolean validateAndConnect(final LevelAccessor level, final BlockPos pos, final Player player,
                                             final ItemStack chain, final boolean simulate) {
        if (firstPos == null || pos.equals(firstPos)) {
            return false;
        }
        if (Vec3.atLowerCornerOf(pos.subtract(firstPos)).length() > AllConfigs.server().kinetics.maxChainConveyorLength.get()) {
            CreateLang.translate("chain_conveyor.too_far").style(ChatFormatting.RED).sendStatus(player);
            return false;
        }
        if (simulate) {
            return true;
        }
        CatnipServices.NETWORK.sendToServer(new ChainConveyorConnectionPacket(firstPos, pos, chain, true));
        firstPos = null;
        firstDim = null;
        return true;
    }
}
