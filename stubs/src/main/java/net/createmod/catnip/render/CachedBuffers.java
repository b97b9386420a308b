package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Stand-in for Catnip's CachedBuffers. There are no baked models here: every partial is one plain
 * quad across the block's floor.
 */
public final class CachedBuffers {
    private CachedBuffers() {
    }

    public static SuperByteBuffer partial(final PartialModel partial, final BlockState state) {
        return new SuperByteBuffer(new Vector3f(0, 0, 0), new Vector3f(0, 0, 1), new Vector3f(1, 0, 1), new Vector3f(1, 0, 0));
    }
}
