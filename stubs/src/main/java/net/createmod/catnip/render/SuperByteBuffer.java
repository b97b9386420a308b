package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.engine_room.flywheel.lib.transform.PoseTransformStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for Catnip's SuperByteBuffer: a model's quads with their own transforms, light and
 * overlay, drawn into a vertex consumer through a pose.
 */
public class SuperByteBuffer extends PoseTransformStack {
    private final Vector3f[] vertices;
    private int light;
    private int overlay;

    public SuperByteBuffer(final Vector3f... vertices) {
        super(new PoseStack());
        this.vertices = vertices;
    }

    public SuperByteBuffer light(final int light) {
        this.light = light;
        return this;
    }

    public SuperByteBuffer overlay(final int overlay) {
        this.overlay = overlay;
        return this;
    }

    /**
     * White colour, UV 0,0 and an up normal turned by ms alone, unlike Catnip, which keeps the
     * model's own attributes and normals.
     */
    public void renderInto(final PoseStack ms, final VertexConsumer consumer) {
        final Matrix4f matrix = new Matrix4f(ms.last().pose()).mul(stack.last().pose());
        for (final Vector3f vertex : vertices) {
            consumer.addVertex(matrix, vertex.x, vertex.y, vertex.z)
                    .setColor(1, 1, 1, 1)
                    .setUv(0, 0)
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(ms.last(), 0, 1, 0);
        }
    }
}
