/*
 * Replaces the drawing of chain conveyor connections so that each connection is drawn according to
 * its connector type. The injected handler runs before the renderer's own chain method, handles
 * every connection, and then cancels the original. For each connection it works out the
 * orientation, light and distance state and passes them to cmc$renderConnector. That method picks
 * texture coordinates and geometry from the type: a flat cross built by cmc$renderPart, or a
 * double-sided box built by cmc$renderBox. Both end in cmc$addVertex.
 */
package com.alvivia.createmoreconveyor.mixin;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.connector.ConnectorRenderData;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.AllPartialModels;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;
import com.simibubi.create.foundation.render.RenderTypes;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.transform.TransformStack;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChainConveyorRenderer.class)
abstract class ChainConveyorRendererMixin {

    @Inject(
            method = "renderChains",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void cmc$renderConnectorChains(ChainConveyorBlockEntity be, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay, CallbackInfo ci) {
        // Gives the fraction of one texture-scroll cycle, with one cycle every 360/|speed| ticks.
        // At speed 32 the period is 11.25 ticks, so render time 100 gives 8.888…, and the
        // remainder leaves 0.888. At speed 0 the divisor is infinite, so time becomes 0.
        float time = AnimationTickHolder.getRenderTime(be.getLevel()) / (360.0F / Math.abs(be.getSpeed()));
        time %= 1.0F;
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted into [0, 1).
        if (time < 0.0F)
            time += 1.0F;
        // Centres the scroll offset in [-0.5, 0.5). It only moves V when the connection is near.
        float animation = time - 0.5F;

        for (BlockPos blockPos : be.connections) {
            ChainConveyorBlockEntity.ConnectionStats stats = be.connectionStats.get(blockPos);
            // A connection with no stats entry cannot be placed, so it is skipped rather than
            // drawn.
            if (stats == null)
                continue;

            Vec3 diff = stats.end()
                    .subtract(stats.start());

            // Yaw comes from the horizontal direction of the connection. Pitch compares its rise
            // with its horizontal length, so a level link gives 0 and a straight vertical rise
            // gives 90.
            double yaw = Mth.RAD_TO_DEG * Mth.atan2(diff.x, diff.z);
            double pitch = Mth.RAD_TO_DEG * Mth.atan2(diff.y, diff.multiply(1, 0, 1)
                    .length());

            Level level = be.getLevel();
            BlockPos tilePos = be.getBlockPos();

            Vec3 startOffset = stats.start()
                    .subtract(Vec3.atCenterOf(tilePos));

            // The guard model is drawn here only when Flywheel cannot visualize this level. It is
            // turned by yaw alone, about the block centre.
            if (!VisualizationManager.supportsVisualization(be.getLevel())) {
                SuperByteBuffer guard = CachedBuffers.partial(AllPartialModels.CHAIN_CONVEYOR_GUARD, be.getBlockState());
                guard.center();
                guard.rotateYDegrees((float) yaw);
                guard.uncenter();
                guard.light(light)
                        .overlay(overlay)
                        .renderInto(ms, buffer.getBuffer(RenderType.cutoutMipped()));
            }

            // Each connection gets its own pose, which is popped after drawing, so transforms
            // never leak between connections.
            ms.pushPose();
            TransformStack transform = TransformStack.of(ms);

            transform.center();
            transform.translate(startOffset);
            transform.rotateYDegrees((float) yaw);
            // Turns the local +Y axis toward the connection, so later geometry runs from y = 0 to
            // y = chainLength. A level link rotates by 90 degrees and a vertical one by 0.
            transform.rotateXDegrees(90 - (float) pitch);
            transform.translate(0, 0.5f, 0);
            transform.uncenter();

            // light1 is sampled at this block and light2 at the connected block. The geometry
            // blends from light1 at the start to light2 at the end.
            int light1 = LightTexture.pack(level.getBrightness(LightLayer.BLOCK, tilePos),
                    level.getBrightness(LightLayer.SKY, tilePos));
            int light2 = LightTexture.pack(level.getBrightness(LightLayer.BLOCK, tilePos.offset(blockPos)),
                    level.getBrightness(LightLayer.SKY, tilePos.offset(blockPos)));
            // blockPos is a relative offset, so adding half of it to this block's centre gives the
            // midpoint of the connection. Far is true only when that midpoint is 48 or more blocks
            // from the camera in the client's current level.
            boolean far = Minecraft.getInstance().level == be.getLevel() && !Minecraft.getInstance()
                    .getBlockEntityRenderDispatcher().camera.getPosition()
                    .closerThan(Vec3.atCenterOf(tilePos)
                            .add(blockPos.getX() / 2f, blockPos.getY() / 2f, blockPos.getZ() / 2f), 48d);

            // Chain is the default when the block entity does not carry per-connection connector
            // types.
            ConnectorType type = ConnectorType.CHAIN;

            if (be instanceof ChainConveyorConnectorStorage storage) {
                type = storage.cmc$getConnectorType(blockPos);
            }

            cmc$renderConnector(ms, buffer, animation, stats.chainLength(), light1, light2, far, type);
            ms.popPose();
        }

        // Cancelling at HEAD skips the original chain rendering, so connections are not drawn
        // twice.
        ci.cancel();
    }

    private static void cmc$renderConnector(PoseStack ms, MultiBufferSource buffer, float animation, float length,
            int light1, int light2, boolean far, ConnectorType type) {
        // Radius, repeat, colour and texture all come from ConnectorRenderData per type. Radius
        // also depends on distance.
        float radius = ConnectorRenderData.radius(type, far);
        // The listed metal types are drawn as a box when near. Every other type, and every type
        // when far, uses the cross shape.
        boolean boxConnector = type == ConnectorType.IRON || type == ConnectorType.GOLD
                || type == ConnectorType.COPPER || type == ConnectorType.BRASS || type == ConnectorType.ZINC;
        float minV = far ? 0 : animation;
        // When far, V is fixed to a small static strip, 0..1 for box types and 0..0.0625 for
        // others. When near, V spans length × uvRepeat from the animated start. For example,
        // length 4 with repeat 0.5 and animation 0.1 gives 0.1..2.1.
        float maxV = far ? boxConnector ? 1 : 0.0625f : length * ConnectorRenderData.uvRepeat(type) + minV;
        // Box types always sample U 0..0.1875. Other types sample 0.1875..0.25 when far and
        // 0..0.1875 when near.
        float minU = boxConnector ? 0 : far ? 0.1875f : 0;
        float maxU = boxConnector ? 0.1875f : far ? 0.25f : 0.1875f;

        float[] color = ConnectorRenderData.color(type);

        ms.pushPose();
        // Shifts the geometry by half a block in X and Z so that it sits on the rotated axis line.
        ms.translate(0.5, 0, 0.5);

        ResourceLocation texture = ConnectorRenderData.texture(type);

        VertexConsumer vc = buffer.getBuffer(RenderTypes.chain(texture));
        // A box is built only for near box types, so far metal connectors fall back to the cheaper
        // cross.
        if (far || !boxConnector) {
            cmc$renderPart(ms, vc, length, 0.0F, radius, radius, 0.0F, -radius, 0.0F, 0.0F, -radius, minU, maxU, minV,
                    maxV, light1, light2, far, color);
        } else {
            cmc$renderBox(ms, vc, length, radius, minU, maxU, minV, maxV, light1, light2, color);
        }
        ms.popPose();
    }

    /**
     * Draws two crossed vertical planes along local Y. The plane through (x0,z0) and (x3,z3) and
     * the plane through (x1,z1) and (x2,z2) are each emitted in both windings, so each face shows
     * from either side.
     */
    private static void cmc$renderPart(PoseStack poseStack, VertexConsumer consumer, float maxY, float x0, float z0, float x1, float z1, float x2, float z2, float x3, float z3, float minU, float maxU, float minV, float maxV, int light1, int light2, boolean far, float[] color) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        // When near, the second plane reads U shifted by 0.1875 to use the neighbouring texture
        // strip. When far, both planes share one strip.
        float uOffset = far ? 0 : 0.1875F;
        cmc$renderQuad(matrix, pose, consumer, 0.0F, maxY, x0, z0, x3, z3, minU, maxU, minV, maxV, light1, light2, color);
        cmc$renderQuad(matrix, pose, consumer, 0.0F, maxY, x3, z3, x0, z0, minU, maxU, minV, maxV, light1, light2, color);
        cmc$renderQuad(matrix, pose, consumer, 0.0F, maxY, x1, z1, x2, z2, minU + uOffset, maxU + uOffset, minV, maxV, light1, light2, color);
        cmc$renderQuad(matrix, pose, consumer, 0.0F, maxY, x2, z2, x1, z1, minU + uOffset, maxU + uOffset, minV, maxV, light1, light2, color);
    }

    /**
     * Builds a square prism with half-width radius that runs from y = 0 to y = length. It has four
     * sides and two end caps, and each face is emitted double-sided by cmc$emitQuad.
     */
    private static void cmc$renderBox(PoseStack ms, VertexConsumer vc, float length, float radius, float minU, float maxU, float minV, float maxV, int light1, int light2, float[] color) {
        PoseStack.Pose pose = ms.last();
        Matrix4f matrix = pose.pose();
        float minX = -radius;
        float maxX = radius;
        float minZ = -radius;
        float maxZ = radius;

        // Each side face puts light2 on its vertices at y = length and light1 on those at y = 0. V
        // runs from minV at the far end to maxV at the start.
        cmc$emitQuad(matrix, pose, vc, length, maxX, minZ, minU, minV, light2, length, maxX, maxZ, maxU, minV, light2, 0, maxX, maxZ, maxU, maxV, light1, 0, maxX, minZ, minU, maxV, light1, 1, 0, 0, color);
        cmc$emitQuad(matrix, pose, vc, length, minX, maxZ, minU, minV, light2, length, minX, minZ, maxU, minV, light2, 0, minX, minZ, maxU, maxV, light1, 0, minX, maxZ, minU, maxV, light1, -1, 0, 0, color);
        cmc$emitQuad(matrix, pose, vc, length, maxX, maxZ, minU, minV, light2, length, minX, maxZ, maxU, minV, light2, 0, minX, maxZ, maxU, maxV, light1, 0, maxX, maxZ, minU, maxV, light1, 0, 0, 1, color);
        cmc$emitQuad(matrix, pose, vc, length, minX, minZ, minU, minV, light2, length, maxX, minZ, maxU, minV, light2, 0, maxX, minZ, maxU, maxV, light1, 0, minX, minZ, minU, maxV, light1, 0, 0, -1, color);
        // The cap at y = length takes only light2, and the cap at y = 0 below takes only light1.
        cmc$emitQuad(matrix, pose, vc, length, minX, minZ, minU, minV, light2, length, maxX, minZ, maxU, minV, light2, length, maxX, maxZ, maxU, maxV, light2, length, minX, maxZ, minU, maxV, light2, 0, 1, 0, color);
        cmc$emitQuad(matrix, pose, vc, 0, maxX, minZ, maxU, minV, light1, 0, minX, minZ, minU, minV, light1, 0, minX, maxZ, minU, maxV, light1, 0, maxX, maxZ, maxU, maxV, light1, 0, -1, 0, color);
    }

    /**
     * Spans from (minX,minZ) to (maxX,maxZ) horizontally and from minY to maxY vertically. U is
     * reversed across the width. The top edge gets light2 and V = minV, and the bottom edge gets
     * light1 and V = maxV. The normal is always +Y.
     */
    private static void cmc$renderQuad(Matrix4f pose, PoseStack.Pose normal, VertexConsumer consumer, float minY, float maxY, float minX, float minZ, float maxX, float maxZ, float minU, float maxU, float minV, float maxV, int light1, int light2, float[] color) {
        cmc$addVertex(pose, normal, consumer, maxY, minX, minZ, maxU, minV, light2, color, 0, 1, 0);
        cmc$addVertex(pose, normal, consumer, minY, minX, minZ, maxU, maxV, light1, color, 0, 1, 0);
        cmc$addVertex(pose, normal, consumer, minY, maxX, maxZ, minU, maxV, light1, color, 0, 1, 0);
        cmc$addVertex(pose, normal, consumer, maxY, maxX, maxZ, minU, minV, light2, color, 0, 1, 0);
    }

    private static void cmc$addVertex(Matrix4f pose, PoseStack.Pose normal, VertexConsumer consumer, float y, float x, float z, float u, float v, int light, float[] color, float normalX, float normalY, float normalZ) {
        // Alpha is fixed at 1 and no overlay is applied. The normal is transformed by the given
        // pose.
        consumer.addVertex(pose, x, y, z)
                .setColor(color[0], color[1], color[2], 1.0F)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(normal, normalX, normalY, normalZ);
    }

    // Emits the quad twice, once per winding and with a flipped normal, so it is visible from both sides
    private static void cmc$emitQuad(Matrix4f matrix, PoseStack.Pose pose, VertexConsumer vc, float y0, float x0, float z0, float u0, float v0, int light0, float y1, float x1, float z1, float u1, float v1, int light1, float y2, float x2, float z2, float u2, float v2, int light2, float y3, float x3, float z3, float u3, float v3, int light3, float normalX, float normalY, float normalZ, float[] color) {
        cmc$addVertex(matrix, pose, vc, y0, x0, z0, u0, v0, light0, color, normalX, normalY, normalZ);
        cmc$addVertex(matrix, pose, vc, y1, x1, z1, u1, v1, light1, color, normalX, normalY, normalZ);
        cmc$addVertex(matrix, pose, vc, y2, x2, z2, u2, v2, light2, color, normalX, normalY, normalZ);
        cmc$addVertex(matrix, pose, vc, y3, x3, z3, u3, v3, light3, color, normalX, normalY, normalZ);
        // The second pass lists the vertices in reverse order with the negated normal.
        cmc$addVertex(matrix, pose, vc, y3, x3, z3, u3, v3, light3, color, -normalX, -normalY, -normalZ);
        cmc$addVertex(matrix, pose, vc, y2, x2, z2, u2, v2, light2, color, -normalX, -normalY, -normalZ);
        cmc$addVertex(matrix, pose, vc, y1, x1, z1, u1, v1, light1, color, -normalX, -normalY, -normalZ);
        cmc$addVertex(matrix, pose, vc, y0, x0, z0, u0, v0, light0, color, -normalX, -normalY, -normalZ);
    }
}
