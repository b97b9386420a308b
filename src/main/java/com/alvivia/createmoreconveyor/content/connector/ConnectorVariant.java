package com.alvivia.createmoreconveyor.content.connector;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * A variant of a connector: a texture on a base geometry, with a radius scale,
 * texture repetition, tint and translucency.
 */
public record ConnectorVariant(
        /** The key identifying this variant. */
        String key,
        /** The texture of the variant. */
        ResourceLocation texture,
        /** Chosen geometry (cross or box). */
        ConnectorGeometry geometry,
        /** Factor applied to the section radius (1 = default). */
        float radiusScale,
        /** Repetition of the texture. */
        float uvRepeat,
        /** Tint components (0..1) applied to the texture. */
        float red,
        float green,
        float blue,
        /** Whether the connector renders translucent. */
        boolean translucent) {

    /**
     * Non-positive scale or repeat is rejected at construction, so radius() is always positive.
     */
    public ConnectorVariant {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(texture, "texture");
        Objects.requireNonNull(geometry, "geometry");
        if (radiusScale <= 0f) throw new IllegalArgumentException("radiusScale must be positive");
        if (uvRepeat <= 0f) throw new IllegalArgumentException("uvRepeat must be positive");
    }

    /** Actual radius, in blocks, of the connector, scaled by {@code radiusScale}. */
    public float radius(boolean far) {
        // With radiusScale 2 this gives 0.125 when far and 0.1875 when near.
        float base = far ? 0.0625f : 0.09375f; // 1/16 far, 3/32 near
        return base * radiusScale;
    }

    /** The tint as an array {@code float[]{r, g, b}}. */
    public float[] color() {
        // A new array on each call, so callers may modify it.
        return new float[]{red, green, blue};
    }
}
