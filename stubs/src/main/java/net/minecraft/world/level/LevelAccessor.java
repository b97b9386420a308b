package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Minecraft's LevelAccessor: what a world gives to readers of it. */
public interface LevelAccessor {
    BlockEntity getBlockEntity(BlockPos pos);
}
