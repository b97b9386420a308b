package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's RenderType: how vertices are drawn, named with its texture (none for block atlas types). */
public record RenderType(String name, ResourceLocation texture) {
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", null);

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }
}
