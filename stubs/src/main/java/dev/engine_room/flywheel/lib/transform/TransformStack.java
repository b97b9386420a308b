package dev.engine_room.flywheel.lib.transform;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Stand-in for Flywheel's TransformStack: chained translations and rotations. */
public interface TransformStack {
    TransformStack translate(float x, float y, float z);

    TransformStack rotate(Quaternionf rotation);

    static TransformStack of(final PoseStack stack) {
        return new PoseTransformStack(stack);
    }

    default TransformStack translate(final Vec3 offset) {
        return translate((float) offset.x, (float) offset.y, (float) offset.z);
    }

    default TransformStack center() {
        return translate(0.5f, 0.5f, 0.5f);
    }

    default TransformStack uncenter() {
        return translate(-0.5f, -0.5f, -0.5f);
    }

    default TransformStack rotateXDegrees(final float degrees) {
        return rotate(new Quaternionf().rotationX(degrees * Mth.DEG_TO_RAD));
    }

    default TransformStack rotateYDegrees(final float degrees) {
        return rotate(new Quaternionf().rotationY(degrees * Mth.DEG_TO_RAD));
    }
}
