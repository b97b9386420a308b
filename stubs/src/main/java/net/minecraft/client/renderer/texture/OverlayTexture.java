package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's overlay texture coordinates. */
public final class OverlayTexture {
    /** U 0 and V 10, packed as U | V << 16: no hurt or flash tint. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
