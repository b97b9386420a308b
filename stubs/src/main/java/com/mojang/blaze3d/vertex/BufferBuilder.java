/*
 * Unlike Minecraft's, which packs vertices into bytes by vertex format, this stub keeps each as an
 * object in a public list, storing every attribute whatever the format.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/** Stand-in for Minecraft's BufferBuilder: records every vertex it is given, to be read back. */
public class BufferBuilder implements VertexConsumer {
    public final List<Vertex> vertices = new ArrayList<>();

    /** One recorded vertex: its position (after the pose), colour, UV, overlay, light and normal. */
    public static final class Vertex {
        public final Vector3f position;
        public final float[] color = new float[4];
        public float u;
        public float v;
        public int overlay;
        public int light;
        public final Vector3f normal = new Vector3f();

        Vertex(final Vector3f position) {
            this.position = position;
        }
    }

    private Vertex last() {
        return vertices.get(vertices.size() - 1);
    }

    @Override
    public VertexConsumer addVertex(final float x, final float y, final float z) {
        vertices.add(new Vertex(new Vector3f(x, y, z)));
        return this;
    }

    @Override
    public VertexConsumer setColor(final float red, final float green, final float blue, final float alpha) {
        final float[] color = last().color;
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
        return this;
    }

    @Override
    public VertexConsumer setUv(final float u, final float v) {
        last().u = u;
        last().v = v;
        return this;
    }

    @Override
    public VertexConsumer setOverlay(final int overlay) {
        last().overlay = overlay;
        return this;
    }

    @Override
    public VertexConsumer setLight(final int light) {
        last().light = light;
        return this;
    }

    @Override
    public VertexConsumer setNormal(final float x, final float y, final float z) {
        last().normal.set(x, y, z);
        return this;
    }
}
