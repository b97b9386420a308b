/*
 * Checks how each connector type is drawn by running Create's conveyor renderer over conveyor A
 * and collecting the vertices that land in the chain render type for one texture. Each test links
 * A to B, 20 blocks east, through the server packet. It then calls draw, which empties the shared
 * buffer source first, so each count comes from a single render pass. Between draws the tests move
 * the camera, tick the animation clock, set the conveyor's speed or switch the visualization flag.
 * These show the far form, the texture scroll and when the guard is drawn.
 */
package com.alvivia.createmoreconveyor;

import static com.alvivia.createmoreconveyor.TestWorld.A;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;
import com.simibubi.create.foundation.render.RenderTypes;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import java.util.List;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ConnectorRenderingTest {
    /**
     * The link is 20 blocks long, so its midpoint lies at x 10.5, between the two block centers at
     * 0.5 and 20.5.
     */
    private static final BlockPos B = A.offset(20, 0, 0);

    private final TestWorld world = new TestWorld();
    private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();

    private void link(final Item item) {
        world.conveyor(A);
        world.conveyor(B);
        world.hold(item, 64);
        // Connect is true, so the server makes the link and stores the held item's connector type
        // on both ends.
        world.sendLink(A, B, world.player.getMainHandItem(), true);
    }

    /** Draws A's links and answers the vertices drawn with the texture. */
    private List<BufferBuilder.Vertex> draw(final ResourceLocation texture) {
        // Without clearing, vertices from an earlier draw would add to the count.
        buffers.buffers.clear();
        new ChainConveyorRenderer().renderSafe(world.be(A), 0, new PoseStack(), buffers, 0, OverlayTexture.NO_OVERLAY);
        // No buffer means nothing was drawn with that texture, so draw answers an empty list
        // instead of null.
        final BufferBuilder buffer = buffers.buffers.get(RenderTypes.chain(texture));
        return buffer == null ? List.of() : buffer.vertices;
    }

    /**
     * Throws when the list is empty, through orElseThrow; maxV below does the same.
     */
    private static float minV(final List<BufferBuilder.Vertex> vertices) {
        return (float) vertices.stream().mapToDouble(vertex -> vertex.v).min().orElseThrow();
    }

    private static float maxV(final List<BufferBuilder.Vertex> vertices) {
        return (float) vertices.stream().mapToDouble(vertex -> vertex.v).max().orElseThrow();
    }

    @Test
    void anIronLinkIsATintedBoxUpCloseAndCrossedStripsFarAway() {
        link(Items.IRON_NUGGET);
        final ResourceLocation ironStrip = CreateMoreConveyor.id("textures/misc/iron_strip.png");

        // The camera still sits at A's center, where the world put it, so this draw takes the near
        // form.
        final List<BufferBuilder.Vertex> near = draw(ironStrip);
        // Six faces of four vertices, each emitted from both sides.
        assertEquals(6 * 4 * 2, near.size());
        for (final BufferBuilder.Vertex vertex : near) {
            // Every near iron vertex carries the RGBA tint 0.85, 0.85, 0.88, 1.
            assertArrayEquals(new float[] {0.85f, 0.85f, 0.88f, 1.0f}, vertex.color);
        }

        // 48 blocks from the link's midpoint.
        Minecraft.getInstance().getBlockEntityRenderDispatcher().camera.setPosition(new Vec3(10.5, 64.5, 48.5));
        // Two strips, each emitted from both sides.
        assertEquals(4 * 4, draw(ironStrip).size());
    }

    @Test
    void aChainLinkKeepsCreatesChainTextureUntinted() {
        link(Items.CHAIN);

        final List<BufferBuilder.Vertex> vertices = draw(ChainConveyorRenderer.CHAIN_LOCATION);

        // A chain keeps Create's own texture and draws 16 vertices, two strips seen from both
        // sides, with no tint.
        assertEquals(4 * 4, vertices.size());
        for (final BufferBuilder.Vertex vertex : vertices) {
            assertArrayEquals(new float[] {1, 1, 1, 1}, vertex.color);
        }
    }

    @Test
    void aRopeRepeatsItsTextureAlongTheLinkAndScrollsWithTheConveyorsSpeed() {
        link(Items.LEAD);
        final ResourceLocation ropeStrip = CreateMoreConveyor.id("textures/misc/rope_strip.png");

        final List<BufferBuilder.Vertex> still = draw(ropeStrip);
        // The rope texture repeats 1.35 times per block, so V spans 20 × 1.35 = 27 over the link.
        assertEquals(20 * 1.35f, maxV(still) - minV(still), 1e-4f);

        // At speed 36 a turn takes 10 ticks, so 5 ticks move the texture by half a repeat.
        world.be(A).setSpeed(36);
        // The starting V is taken before ticking, because the scroll follows AnimationTickHolder's
        // clock.
        final float before = minV(draw(ropeStrip));
        for (int tick = 0; tick < 5; tick++) {
            AnimationTickHolder.tick();
        }
        // The absolute difference lets either scroll direction pass; only the half-repeat distance
        // is checked.
        assertEquals(0.5f, Math.abs(minV(draw(ropeStrip)) - before), 1e-4f);
    }

    @Test
    void theGuardIsDrawnOnlyWhenVisualizationIsOff() {
        link(Items.IRON_NUGGET);
        final ResourceLocation ironStrip = CreateMoreConveyor.id("textures/misc/iron_strip.png");

        draw(ironStrip);
        // With visualization off, the renderer also fills the cutoutMipped buffer, which is where
        // the guard is drawn.
        assertTrue(buffers.buffers.containsKey(RenderType.cutoutMipped()));

        // The flag is static, but each new world sets it back to false, so turning it on here
        // reaches no other test.
        VisualizationManager.backendOn = true;
        draw(ironStrip);
        assertFalse(buffers.buffers.containsKey(RenderType.cutoutMipped()));
    }
}
