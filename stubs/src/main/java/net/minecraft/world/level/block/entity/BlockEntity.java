package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's BlockEntity: data kept at a block's position. */
public class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;
    /**
     * Never changes here, whereas the game replaces it through setBlockState.
     */
    private final BlockState blockState;

    public BlockEntity(final BlockPos pos, final BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(final Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }
}
