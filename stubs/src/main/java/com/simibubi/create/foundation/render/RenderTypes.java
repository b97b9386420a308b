package com.simibubi.create.foundation.render;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Create's render types; the chain type alone is drawn, one per texture. */
public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType chain(final ResourceLocation texture) {
        return new RenderType("create_chain_conveyor_chain", texture);
    }
}
