package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's Block. */
public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Drops the stack as an item entity at the block's centre. */
    public static void popResource(final Level level, final BlockPos pos, final ItemStack stack) {
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    /** Called while the block is being removed, before its block entity goes. */
    public void onRemove(final BlockState state, final Level level, final BlockPos pos) {
    }
}
