package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;

/** Stand-in for Flywheel's PoseTransformStack: transforms applied to a pose stack. */
public class PoseTransformStack implements TransformStack {
    protected final PoseStack stack;

    public PoseTransformStack(final PoseStack stack) {
        this.stack = stack;
    }

    @Override
    public TransformStack translate(final float x, final float y, final float z) {
        stack.translate(x, y, z);
        return this;
    }

    @Override
    public TransformStack rotate(final Quaternionf rotation) {
        stack.mulPose(rotation);
        return this;
    }
}
