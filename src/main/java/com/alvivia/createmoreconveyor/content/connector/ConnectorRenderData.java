/*
 * Holds fixed lookup tables that turn a connector type into render settings: its strip texture,
 * its radius, a three-component colour and a UV repeat factor. Each method is an exhaustive switch
 * over ConnectorType with no state, so adding an enum constant breaks compilation here until every
 * table gives it a case. CHAIN reuses the chain texture from Create's own conveyor renderer, and
 * every other type points to a texture in the add-on's namespace.
 */
package com.alvivia.createmoreconveyor.content.connector;

import com.alvivia.createmoreconveyor.CreateMoreConveyor;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

import net.minecraft.resources.ResourceLocation;

public final class ConnectorRenderData {
    /**
     * Strip textures are resolved in the add-on's namespace under textures/misc. CHAIN has no
     * entry here because it uses ChainConveyorRenderer.CHAIN_LOCATION.
     */
    private static final ResourceLocation IRON_TEXTURE = CreateMoreConveyor.id("textures/misc/iron_strip.png");
    private static final ResourceLocation GOLD_TEXTURE = CreateMoreConveyor.id("textures/misc/gold_strip.png");
    private static final ResourceLocation COPPER_TEXTURE = CreateMoreConveyor.id("textures/misc/copper_strip.png");
    private static final ResourceLocation BRASS_TEXTURE = CreateMoreConveyor.id("textures/misc/brass_strip.png");
    private static final ResourceLocation ZINC_TEXTURE = CreateMoreConveyor.id("textures/misc/zinc_strip.png");
    private static final ResourceLocation DIAMOND_TEXTURE = CreateMoreConveyor.id("textures/misc/diamond_strip.png");
    private static final ResourceLocation EMERALD_TEXTURE = CreateMoreConveyor.id("textures/misc/emerald_strip.png");
    private static final ResourceLocation ROPE_TEXTURE = CreateMoreConveyor.id("textures/misc/rope_strip.png");

    /**
     * Each array holds three components from 0 to 1. CHAIN's array is all ones.
     */
    private static final float[] CHAIN_COLOR = new float[] {1.0f, 1.0f, 1.0f};
    private static final float[] IRON_COLOR = new float[] {0.85f, 0.85f, 0.88f};
    private static final float[] GOLD_COLOR = new float[] {1.0f, 0.82f, 0.37f};
    private static final float[] COPPER_COLOR = new float[] {0.93f, 0.57f, 0.34f};
    private static final float[] BRASS_COLOR = new float[] {0.94f, 0.76f, 0.34f};
    private static final float[] ZINC_COLOR = new float[] {0.78f, 0.84f, 0.91f};
    private static final float[] DIAMOND_COLOR = new float[] {0.65f, 0.95f, 0.97f};
    private static final float[] EMERALD_COLOR = new float[] {0.55f, 0.90f, 0.60f};
    private static final float[] ROPE_COLOR = new float[] {0.78f, 0.63f, 0.48f};

    private ConnectorRenderData() {
    }

    /**
     * Returns the texture for a type. A null type makes the switch throw a NullPointerException.
     */
    public static ResourceLocation texture(final ConnectorType type) {
        return switch (type) {
            case CHAIN -> ChainConveyorRenderer.CHAIN_LOCATION;
            case IRON -> IRON_TEXTURE;
            case GOLD -> GOLD_TEXTURE;
            case COPPER -> COPPER_TEXTURE;
            case BRASS -> BRASS_TEXTURE;
            case ZINC -> ZINC_TEXTURE;
            case DIAMOND -> DIAMOND_TEXTURE;
            case EMERALD -> EMERALD_TEXTURE;
            case ROPE -> ROPE_TEXTURE;
        };
    }

    /**
     * The base is 0.0625 when far is true and 0.09375 otherwise. The type then scales it, so
     * COPPER near gives 0.09375 × 0.9 = 0.084375 and DIAMOND far gives 0.0625 × 0.85 = 0.053125.
     */
    public static float radius(final ConnectorType type, final boolean far) {
        final float base = far ? 0.0625f : 0.09375f;
        return switch (type) {
            case CHAIN -> base;
            case IRON, GOLD -> base * 0.95f;
            case COPPER -> base * 0.9f;
            case BRASS -> base * 1.0f;
            case ZINC -> base * 0.92f;
            case DIAMOND, EMERALD -> base * 0.85f;
            case ROPE -> base * 0.9f;
        };
    }

    /**
     * Returns the shared static array itself rather than a copy. Callers must not write into it,
     * because a change would alter the colour for every later lookup of that type.
     */
    public static float[] color(final ConnectorType type) {
        return switch (type) {
            case CHAIN -> CHAIN_COLOR;
            case IRON -> IRON_COLOR;
            case GOLD -> GOLD_COLOR;
            case COPPER -> COPPER_COLOR;
            case BRASS -> BRASS_COLOR;
            case ZINC -> ZINC_COLOR;
            case DIAMOND -> DIAMOND_COLOR;
            case EMERALD -> EMERALD_COLOR;
            case ROPE -> ROPE_COLOR;
        };
    }

    /**
     * The factor is 1.0 for CHAIN, IRON, DIAMOND and EMERALD. ROPE has the largest factor at 1.35.
     */
    public static float uvRepeat(final ConnectorType type) {
        return switch (type) {
            case CHAIN, IRON -> 1.0f;
            case GOLD -> 1.1f;
            case COPPER -> 1.05f;
            case BRASS -> 1.1f;
            case ZINC -> 1.02f;
            case DIAMOND, EMERALD -> 1.0f;
            case ROPE -> 1.35f;
        };
    }
}
