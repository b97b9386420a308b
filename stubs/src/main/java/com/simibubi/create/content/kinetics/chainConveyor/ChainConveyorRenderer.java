package com.simibubi.create.content.kinetics.chainConveyor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.Create;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for Create's chain conveyor renderer. It is not rebuilt: its entry hands each block
 * entity to renderChains, whose drawing of plain chains the add-on's renderer mixin replaces.
 */
public class ChainConveyorRenderer {
    public static final ResourceLocation CHAIN_LOCATION = Create.asResource("textures/block/chain_conveyor_chain.png");

    public void renderSafe(final ChainConveyorBlockEntity be, final float partialTicks, final PoseStack ms,
                           final MultiBufferSource buffer, final int light, final int overlay) {
        renderChains(be, ms, buffer, light, overlay);
    }

    protected void renderChains(final ChainConveyorBlockEntity be, final PoseStack ms, final MultiBufferSource buffer,
                                final int light, final int overlay) {
    }
}
