package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.transform.TransformStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for Catnip's SuperByteBuffer: a model's quads with their own transforms, light and
 * overlay, drawn into a vertex consumer through a pose.
 */
public class SuperByteBuffer implements TransformStack {
    private final Vector3f[] vertices;
    private final PoseStack transforms = new PoseStack();
    private int light;
    private int overlay;

    public SuperByteBuffer(final Vector3f... vertices) {
        this.vertices = vertices;
    }

    @Override
    public SuperByteBuffer translate(final float x, final float y, final float z) {
        transforms.translate(x, y, z);
        return this;
    }

    @Override
    public SuperByteBuffer rotate(final Quaternionf rotation) {
        transforms.mulPose(rotation);
        return this;
    }

    public SuperByteBuffer light(final int light) {
        this.light = light;
        return this;
    }

    public SuperByteBuffer overlay(final int overlay) {
        this.overlay = overlay;
        return this;
    }

    public void renderInto(final PoseStack stack, final VertexConsumer consumer) {
        final Matrix4f matrix = new Matrix4f(stack.last().pose()).mul(transforms.last().pose());
        for (final Vector3f vertex : vertices) {
            consumer.addVertex(matrix, vertex.x, vertex.y, vertex.z)
                    .setColor(1, 1, 1, 1)
                    .setUv(0, 0)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(stack.last(), 0, 1, 0);
        }
    }
}
