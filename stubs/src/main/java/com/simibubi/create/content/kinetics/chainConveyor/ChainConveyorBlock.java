package com.simibubi.create.content.kinetics.chainConveyor;

import com.simibubi.create.content.equipment.wrench.IWrenchable;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Create's chain conveyor block: its block entity, its removal and its wrench use. */
public class ChainConveyorBlock extends Block implements EntityBlock, IWrenchable {
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new ChainConveyorBlockEntity(pos, state);
    }

    public void withBlockEntityDo(final Level level, final BlockPos pos, final Consumer<ChainConveyorBlockEntity> action) {
        if (level.getBlockEntity(pos) instanceof ChainConveyorBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * Minecraft's onRemove also gets the new state and a piston flag; this three-argument form has
     * neither to tell a real removal by.
     */
    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos) {
        withBlockEntityDo(level, pos, ChainConveyorBlockEntity::destroy);
    }

    /** Hands a survival player the plain chains of every link, then removes the block the usual way. */
    @Override
    public InteractionResult onSneakWrenched(final BlockState state, final UseOnContext context) {
        final Player player = context.getPlayer();
        withBlockEntityDo(context.getLevel(), context.getClickedPos(), be -> {
            be.cancelDrops = true;
            if (player == null || player.isCreative()) {
                return;
            }
            for (final BlockPos offset : be.connections) {
                player.getInventory().placeItemBackInInventory(
                        new ItemStack(Items.CHAIN, ChainConveyorBlockEntity.getChainCost(offset)), false);
            }
        });
        return IWrenchable.super.onSneakWrenched(state, context);
    }
}
