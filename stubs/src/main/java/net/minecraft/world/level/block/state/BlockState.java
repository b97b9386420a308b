package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** Stand-in for Minecraft's BlockState: a block, with no properties. */
public final class BlockState {
    private final Block block;

    public BlockState(final Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
