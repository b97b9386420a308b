package net.minecraft.client.renderer;

/** Stand-in for Minecraft's light packing. */
public final class LightTexture {
    private LightTexture() {
    }

    public static int pack(final int blockLight, final int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
