/*
 * Builds and draws a translucent preview of a curved conveyor running from a position stored on
 * the held item to the block face the player is aiming at. clientTick runs each client tick. It
 * reads the stored origin and start direction and the player's snapped facing, asks
 * CurvedConveyorPlacement whether the connection is allowed, and keeps the resulting
 * ConveyorBezierConnection, validity flag and obstructed positions in static fields. renderOverlay
 * reads that shared state each frame and tints the belt by an animated blend between the invalid
 * and valid colours. It emits quads for the belt runs, end wraps, shaft rollers, bark sleeves and
 * obstructed-block boxes into per-texture buffers. flushGhostBuffers then ends those same batches,
 * so it belongs after renderOverlay in a frame.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor.client;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorItem;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorPlacement;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.theme.Color;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a ghost preview of a curved conveyor while the player is holding
 * {@link com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorItem}
 * and has selected an origin point.
 *
 * <p>The preview consists of:
 * <ul>
 *   <li>Ridged belt surface with side/edge faces and a recessed inlay strip</li>
 *   <li>End-wrap half-cylinder roll at both termini</li>
 *   <li>Shaft roller and bark sleeve at both termini</li>
 * </ul>
 *
 * <p>The belt geometry is tinted green (valid) or red (invalid) to indicate
 * whether the placement is allowed.</p>
 */
@OnlyIn(Dist.CLIENT)
public class CurvedConveyorGhostRenderer {

    // ── Preview state ────────────────────────────────────────────────────────

    private static ConveyorBezierConnection previewCurve;
    /**
     * Result of the last placement check; renderOverlay's colour animation is chased toward 1 when
     * true and 0 when false.
     */
    private static boolean previewValid;
    /**
     * End points of the last rebuilt preview, recorded alongside previewCurve on every rebuild.
     */
    private static BlockPos previewFirstPos;
    private static BlockPos previewSecondPos;
    /**
     * Positions reported as blocking by the last placement check; reset to an empty list whenever
     * the preview is cleared, and each one gets a box drawn in renderOverlay.
     */
    private static List<BlockPos> obstructedBlocks = Collections.emptyList();

    // Cache inputs to skip recomputation when nothing changed
    private static BlockPos cachedFirst;
    /**
     * Together with cachedFirst, these are the inputs of the last rebuild. clientTick compares all
     * four with the current inputs and rebuilds the curve only when one differs or previewCurve is
     * null.
     */
    private static BlockPos cachedSecond;
    private static Vec3 cachedFirstDir;
    private static Vec3 cachedSecondDir;

    /**
     * Texture for the belt runs, inlay and end wraps; flushGhostBuffers rebuilds its render type
     * from this same location to end the batch.
     */
    private static final ResourceLocation BELT_TEXTURE =
        new ResourceLocation("createmoreconveyor", "textures/block/belt.png");
    private static final ResourceLocation SHAFT_TEXTURE =
        new ResourceLocation("create", "textures/block/axis.png");
    private static final ResourceLocation BARK_TEXTURE =
        new ResourceLocation("minecraft", "textures/block/stripped_spruce_log.png");

    // ── Geometry constants ───────────────────────────────────────────────────

    private static final float BELT_HALF_WIDTH = 0.4375f;   // 7/16 of block
    /**
     * The inlay spans ±5/16 across the belt, so on a 0..1 texture width it maps to 0.5 ± 0.3125,
     * which is the 0.1875..0.8125 u range used for the inlay quads.
     */
    private static final float INLAY_HALF_WIDTH = 5f / 16f;  // 5/16 of block
    /**
     * The inlay surface sits this far below the outer top face: 0.3125 − 0.0625 = 0.25 from the
     * spine.
     */
    private static final float INLAY_DEPTH = 1f / 16f;       // 1/16 of block
    private static final float BELT_SURFACE_THICK = 0.125f;
    /**
     * Halved to 0.1875, this gives the inner faces of both runs and the inner radius of the end
     * wrap, so the wrap meets the runs' inner faces exactly.
     */
    private static final float BELT_INNER_GAP = 3f / 8f;      // 0.375 block — gap between the inner edges
    /**
     * Offset of the outer faces of both runs from the spine and the outer radius of the end wrap;
     * with the inner offset of 0.1875, each run is 0.125 thick.
     */
    private static final float BELT_TOTAL_HALF = 0.3125f;
    /**
     * Number of slices in the 180-degree end wrap, each spanning π/8.
     */
    private static final int WRAP_SEGMENTS = 8;
    /**
     * Half the square cross-section of the shaft box, so the shaft is 0.25 across; the bark
     * sleeve's half height adds 1/16 to it.
     */
    private static final float SHAFT_HALF = 0.125f;
    /**
     * Half depth of the sleeve along the tangent, making the sleeve 5/16 deep, more than the 0.25
     * shaft section it surrounds.
     */
    private static final float BARK_HALF_TANGENT = 5f / 32f;
    /**
     * Half extent of the sleeve along the shaft axis, giving a 7/16-long sleeve centred on the
     * curve end.
     */
    private static final float BARK_HALF_WIDTH = 7f / 32f;

    /**
     * Tints as 0xRRGGBB; renderOverlay blends between the two and splits the result into 0..1
     * channels.
     */
    private static final int COLOR_VALID = 0x95CD41;
    private static final int COLOR_INVALID = 0xEA5E2B;
    /**
     * Alpha for full-colour belt faces and for the untinted shaft and sleeve.
     */
    private static final float GHOST_ALPHA = 0.7f;
    /**
     * Multiplies both the RGB channels and the alpha of inner, underside and edge faces, so they
     * read darker and more see-through: 0.7 × 0.65 = 0.455 alpha.
     */
    private static final float DARK_FACTOR = 0.65f;  // darkened color for bottom/edge
    /**
     * Applied to the darkened faces.
     */
    private static final float GHOST_DARK_ALPHA = GHOST_ALPHA * DARK_FACTOR;

    /** Animates color when previewValid flips. */
    private static final LerpedFloat validityProgress = LerpedFloat.linear().startWithValue(0.0);

    // ── Per-tick update ──────────────────────────────────────────────────────

    /**
     * Called every client tick. Updates the cached preview curve based on
     * the player's current hand, target block, and facing direction.
     */
    public static void clientTick() {
        // Every early exit below clears the preview, so renderOverlay draws nothing whenever the
        // player, level, matching item, stored origin or aimed block is missing.
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) {
            clearPreview();
            return;
        }

        // A preview needs a CurvedConveyorItem stack that already carries a stored origin from an
        // earlier use.
        ItemStack held = player.m_21205_();
        if (!(held.m_41720_() instanceof CurvedConveyorItem)) {
            clearPreview();
            return;
        }

        if (!CurvedConveyorItem.hasStoredPosition(held)) {
            clearPreview();
            return;
        }

        // Besides clearing, this branch drops the cached origin so it cannot match on a later
        // tick.
        BlockPos firstPos = CurvedConveyorItem.getStoredPosition(held);
        if (firstPos == null) {
            clearPreview();
            cachedFirst = null;
            return;
        }

        // A miss or a hit on something other than a block leaves no end point to preview.
        HitResult hit = mc.f_91077_;
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() == HitResult.Type.MISS) {
            clearPreview();
            return;
        }

        // The end point is the block adjacent to the hit face, not the hit block itself. An end
        // equal to the origin would give a zero-length curve and is rejected.
        BlockPos secondPos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
        if (firstPos.equals(secondPos)) {
            clearPreview();
            return;
        }

        // The stored start direction is read from the stack's tag, so a stack without a tag cannot
        // be previewed.
        CompoundTag tag = held.m_41783_();
        if (tag == null) {
            clearPreview();
            return;
        }
        // The start direction lives in the connecting sub-tag; a missing sub-tag or key reads as 0
        // and yields a zero component here.
        CompoundTag connecting = tag.m_128469_(CurvedConveyorItem.TAG_CONNECTING);
        Vec3 firstDir = new Vec3(
            connecting.m_128459_("DirX"),
            connecting.m_128459_("DirY"),
            connecting.m_128459_("DirZ"));

        Vec3 look = player.m_20154_();
        // Snaps horizontal look to the nearest axis direction. atan2(x, z) gives the angle, and
        // rounding to a multiple of π/2 picks the quarter. Example: look (0.7, −0.2, 0.7) gives
        // π/4, 0.5 rounds to 1, the angle becomes π/2 and secondDir is (1, 0, ≈0). Look (0, 0, −1)
        // gives π and so (≈0, 0, −1). The Y component is ignored, so secondDir is always
        // horizontal.
        double angle = Math.atan2(look.f_82479_, look.f_82481_);
        double snapped = Math.round(angle / (Math.PI / 2)) * (Math.PI / 2);
        Vec3 secondDir = new Vec3(Math.sin(snapped), 0, Math.cos(snapped));

        // Tick animation regardless of rebuild
        validityProgress.tickChaser();

        // Skip full recompute if nothing changed
        if (firstPos.equals(cachedFirst) && secondPos.equals(cachedSecond)
            && firstDir.equals(cachedFirstDir) && secondDir.equals(cachedSecondDir)
            && previewCurve != null) {
            // Nothing to rebuild. The chaser was already ticked above, so the colour animation
            // still advances on unchanged ticks.
            return;
        }
        // The new inputs are cached before the placement query, so the query runs once per change
        // rather than every tick.
        cachedFirst = firstPos;
        cachedSecond = secondPos;
        cachedFirstDir = firstDir;
        cachedSecondDir = secondDir;

        // Placement check against the live client level; the returned info supplies validity,
        // obstructed positions and, when present, the Bezier handles.
        CurvedConveyorPlacement.PlacementInfo info =
            CurvedConveyorPlacement.tryConnect(mc.f_91073_, firstPos, secondPos, firstDir, secondDir);

        previewValid = info.valid();
        previewFirstPos = firstPos;
        previewSecondPos = secondPos;
        obstructedBlocks = info.obstructedPositions();

        // The placement's own handles are preferred when it provides them.
        if (info.hasHandles()) {
            previewCurve = new ConveyorBezierConnection(firstPos, secondPos, info.handleA(), info.handleB(), null);
        } else {
            // Fallback handles are a third of the centre-to-centre offset, with the end handle
            // negated. Example: origin (0,64,0) and end (3,64,0) have centres differing by
            // (3,0,0), so handleA is (0.99,0,0) and handleB is (−0.99,0,0).
            Vec3 diff = Vec3.m_82512_(secondPos).m_82546_(Vec3.m_82512_(firstPos));
            Vec3 handle = diff.m_82490_(0.33);
            previewCurve = new ConveyorBezierConnection(firstPos, secondPos, handle, handle.m_82490_(-1), null);
        }

        // Animate validity change
        validityProgress.chase(previewValid ? 1.0 : 0.0, 0.4, LerpedFloat.Chaser.EXP);
    }

    /**
     * Nulling previewCurve both hides the overlay and defeats the cache check in clientTick, so
     * the next eligible tick rebuilds. The colour restarts at 0, the invalid end, so a new valid
     * preview moves toward the valid colour over the following ticks.
     */
    private static void clearPreview() {
        previewCurve = null;
        obstructedBlocks = Collections.emptyList();
        validityProgress.startWithValue(0.0);
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    /**
     * Renders the ghost preview curve and any obstructed-block highlights.
     *
     * @param ms            PoseStack (already in level-rendering space)
     * @param bufferSource  source for translucent render types
     * @param cameraPos     in-level camera position
     * @param partialTicks  frame interpolation factor
     */
    public static void renderOverlay(PoseStack ms, MultiBufferSource.BufferSource bufferSource, Vec3 cameraPos, float partialTicks) {
        // No curve means clientTick cleared the preview or has not built one yet.
        if (previewCurve == null) {
            return;
        }

        // The chased validity value is interpolated between ticks; 0 gives COLOR_INVALID, 1 gives
        // COLOR_VALID, and values in between mix the two.
        float progress = validityProgress.getValue(partialTicks);
        int mixedColor = Color.mixColors(COLOR_INVALID, COLOR_VALID, progress);
        // Unpacks the 0xRRGGBB blend into 0..1 floats; for COLOR_VALID the red byte is 0x95 = 149,
        // so r ≈ 0.584.
        float r = ((mixedColor >> 16) & 0xFF) / 255f;
        float g = ((mixedColor >> 8) & 0xFF) / 255f;
        float b = (mixedColor & 0xFF) / 255f;
        // Pre-darken for bottom/edge faces
        float darkR = r * DARK_FACTOR;
        float darkG = g * DARK_FACTOR;
        float darkB = b * DARK_FACTOR;

        // Shifts the pose by the negative camera position so all later vertices can be given in
        // absolute level coordinates. The pop at the end of this method must stay paired with this
        // push.
        ms.m_85836_();
        ms.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        // Both matrices are taken once after the translation and shared by every preview quad; the
        // outline boxes read the pose from the stack themselves.
        Matrix4f pose = ms.m_85850_().m_252922_();
        Matrix3f normalMat = ms.m_85850_().m_252943_();

        // Number of baked intervals; baked indices run from 0 to segments inclusive, so index
        // segments is the far end of the curve.
        int segments = previewCurve.getSegmentCount();

        // One buffer serves the belt runs and both end wraps, which share the belt texture.
        VertexConsumer beltVc = bufferSource.m_6299_(RenderType.m_110473_(BELT_TEXTURE));

        // ── Belt surface (ridged double-run + edge faces + inlay) ────────────
        renderBeltPreview(beltVc, pose, normalMat, segments, r, g, b, darkR, darkG, darkB);

        // ── End-wrap half-cylinder at both termini ───────────────────────────
        int startLight = getLightAt(previewCurve.getBakedPosition(0));
        // Each end samples light once and reuses it for its wrap, shaft and sleeve.
        int endLight = getLightAt(previewCurve.getBakedPosition(segments));
        // Index 0 selects the start end, and any other index is treated as the far end, which
        // flips the wrap direction inside renderGhostEndWrap.
        renderGhostEndWrap(beltVc, pose, normalMat, 0, startLight, r, g, b, darkR, darkG, darkB);
        renderGhostEndWrap(beltVc, pose, normalMat, segments, endLight, r, g, b, darkR, darkG, darkB);

        // ── Shaft roller ──────────────────────────────────────────────────────
        VertexConsumer shaftVc = bufferSource.m_6299_(RenderType.m_110473_(SHAFT_TEXTURE));
        // Shaft and sleeve are drawn white, so they keep their texture colours regardless of
        // validity.
        renderGhostShaftRoller(shaftVc, pose, normalMat, 0, startLight);
        renderGhostShaftRoller(shaftVc, pose, normalMat, segments, endLight);

        // ── Bark sleeve ───────────────────────────────────────────────────────
        VertexConsumer barkVc = bufferSource.m_6299_(RenderType.m_110473_(BARK_TEXTURE));
        renderGhostBarkSleeve(barkVc, pose, normalMat, 0, startLight);
        renderGhostBarkSleeve(barkVc, pose, normalMat, segments, endLight);

        // ── Obstructed-block outlines ────────────────────────────────────────
        for (BlockPos obstructed : obstructedBlocks) {
            // Boxes are emitted in absolute block coordinates through the camera-shifted stack.
            renderBlockOutline(ms, bufferSource, obstructed);
        }

        // Restores the stack to its state on entry.
        ms.m_85849_();
    }

    // ── Belt preview ─────────────────────────────────────────────────────────

    /**
     * Renders the full ridged belt surface for the ghost preview.
     *
     * <p>Layout (offsets from spine along the local normal):
     * <ul>
     *   <li>Outer-top = {@code +BELT_TOTAL_HALF}, inner-top = {@code +BELT_INNER_GAP/2}</li>
     *   <li>Inner-bot = {@code -BELT_INNER_GAP/2}, outer-bot = {@code -BELT_TOTAL_HALF}</li>
     * </ul>
     *
     * <p>Faces produced:
     * <ul>
     *   <li>Top run: outer face at full color, inner face and side edges darkened</li>
     *   <li>Recessed inlay strip with its side walls (darkened)</li>
     *   <li>Bottom run: outer face at full color, inner face and side edges darkened</li>
     * </ul>
     */
    private static void renderBeltPreview(VertexConsumer vc, Matrix4f pose, Matrix3f normalMat,
            int segments, float r, float g, float b, float darkR, float darkG, float darkB) {

        // Offsets from the spine along the normal are outer top 0.3125, inner top 0.1875, inner
        // bottom −0.1875, outer bottom −0.3125, and the inlay at 0.25. Each run is therefore 0.125
        // thick, with a 0.375 gap between them.
        float alpha = GHOST_ALPHA;
        // Curve length in blocks, used so the belt texture repeats once per block along the path.
        float beltTiles = (float) previewCurve.getLength();
        float outerTop = BELT_TOTAL_HALF;
        float innerTop = BELT_INNER_GAP / 2f;
        float innerBot = -BELT_INNER_GAP / 2f;
        float outerBot = -BELT_TOTAL_HALF;
        float inlayTop = outerTop - INLAY_DEPTH;

        // Light is resampled every segments/16 segments, but at least every segment, to cut
        // lookups on long curves. Example: 40 segments give an interval of 2, so samples are taken
        // at i = 0, 2, 4 and so on, and each reading covers two segments.
        int lightSampleInterval = Math.max(1, segments / 16);
        int cachedLight = getLightAt(previewCurve.getBakedPosition(0));

        for (int i = 0; i < segments; i++) {
            Vec3 startPos = previewCurve.getBakedPosition(i);
            Vec3 endPos = previewCurve.getBakedPosition(i + 1);
            // Tangents are normalised here, while normals are used as returned, so their length
            // scales every offset along the normal.
            Vec3 t0 = previewCurve.getBakedTangent(i).m_82541_();
            Vec3 t1 = previewCurve.getBakedTangent(i + 1).m_82541_();
            Vec3 n0 = previewCurve.getBakedNormal(i);
            Vec3 n1 = previewCurve.getBakedNormal(i + 1);
            // rightDir is tangent × normal, the across-belt axis. Scaled by BELT_HALF_WIDTH it
            // places the belt's side edges 7/16 either side of the spine.
            Vec3 rightDir0 = t0.m_82537_(n0).m_82541_();
            Vec3 rightDir1 = t1.m_82537_(n1).m_82541_();
            Vec3 right0 = rightDir0.m_82490_(BELT_HALF_WIDTH);
            Vec3 right1 = rightDir1.m_82490_(BELT_HALF_WIDTH);

            // Side normals use only the segment's start frame, so each side quad is flat-shaded.
            float lnx = (float) -rightDir0.f_82479_;
            float lny = (float) -rightDir0.f_82480_;
            float lnz = (float) -rightDir0.f_82481_;
            float rnx = (float) rightDir0.f_82479_;
            float rny = (float) rightDir0.f_82480_;
            float rnz = (float) rightDir0.f_82481_;

            // Normal offsets for the four surface levels are computed at both ends of the segment,
            // so the quads follow normals that twist along the curve.
            Vec3 n0OT = n0.m_82490_(outerTop);
            Vec3 n0IT = n0.m_82490_(innerTop);
            Vec3 n0IB = n0.m_82490_(innerBot);
            Vec3 n0OB = n0.m_82490_(outerBot);
            Vec3 n1OT = n1.m_82490_(outerTop);
            Vec3 n1IT = n1.m_82490_(innerTop);
            Vec3 n1IB = n1.m_82490_(innerBot);
            Vec3 n1OB = n1.m_82490_(outerBot);

            // 4 corners for each surface plane (top run top/bottom, bottom run top/bottom)
            Vec3 trtL0 = startPos.m_82546_(right0).m_82549_(n0OT), trtR0 = startPos.m_82549_(right0).m_82549_(n0OT);
            // trt corners sit at the outer top level, trb at the inner top, brt at the inner
            // bottom and brb at the outer bottom. L and R subtract or add the half-width vector,
            // and 0 and 1 are the segment start and end.
            Vec3 trtL1 = endPos.m_82546_(right1).m_82549_(n1OT),   trtR1 = endPos.m_82549_(right1).m_82549_(n1OT);
            Vec3 trbL0 = startPos.m_82546_(right0).m_82549_(n0IT), trbR0 = startPos.m_82549_(right0).m_82549_(n0IT);
            Vec3 trbL1 = endPos.m_82546_(right1).m_82549_(n1IT),   trbR1 = endPos.m_82549_(right1).m_82549_(n1IT);
            Vec3 brtL0 = startPos.m_82546_(right0).m_82549_(n0IB), brtR0 = startPos.m_82549_(right0).m_82549_(n0IB);
            Vec3 brtL1 = endPos.m_82546_(right1).m_82549_(n1IB),   brtR1 = endPos.m_82549_(right1).m_82549_(n1IB);
            Vec3 brbL0 = startPos.m_82546_(right0).m_82549_(n0OB), brbR0 = startPos.m_82549_(right0).m_82549_(n0OB);
            Vec3 brbL1 = endPos.m_82546_(right1).m_82549_(n1OB),   brbR1 = endPos.m_82549_(right1).m_82549_(n1OB);

            float u0 = 0f, u1 = 1f;
            // V runs in blocks along the curve. Example: length 6 over 12 segments puts segment 3
            // at v 1.5 to 2.0 on the top run and 4.5 to 4.0 on the bottom run, so the bottom
            // texture runs the opposite way.
            float dist0 = (float) i / segments * beltTiles;
            float dist1 = (float) (i + 1) / segments * beltTiles;
            // Top run tiles along +tangent, bottom run along -tangent.
            float v0Top = dist0, v1Top = dist1;
            float v0Bot = beltTiles - dist0, v1Bot = beltTiles - dist1;

            // Segments between samples reuse the last reading.
            if (i % lightSampleInterval == 0) {
                cachedLight = getLightAt(startPos);
            }

            // ── Top run (full color) ─────────────────────────────────────────
            // All faces of the segment use the normal at its start.
            float nx = (float) n0.f_82479_, ny = (float) n0.f_82480_, nz = (float) n0.f_82481_;
            // Outer face of the top run, in the order L0, R0, R1, L1, with the segment's start
            // normal.
            vertex(vc, pose, normalMat, trtL0, u0, v0Top, nx, ny, nz, cachedLight, r, g, b, alpha);
            vertex(vc, pose, normalMat, trtR0, u1, v0Top, nx, ny, nz, cachedLight, r, g, b, alpha);
            vertex(vc, pose, normalMat, trtR1, u1, v1Top, nx, ny, nz, cachedLight, r, g, b, alpha);
            vertex(vc, pose, normalMat, trtL1, u0, v1Top, nx, ny, nz, cachedLight, r, g, b, alpha);

            // ── Underside of top run (face down) ─────────────────────────────
            vertex(vc, pose, normalMat, trbR0, u0, v0Top, -nx, -ny, -nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            // The underside lists R before L, reversing the top face's order, and uses −normal so
            // it faces the other way.
            vertex(vc, pose, normalMat, trbL0, u1, v0Top, -nx, -ny, -nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trbL1, u1, v1Top, -nx, -ny, -nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trbR1, u0, v1Top, -nx, -ny, -nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);

            // ── Left + right side edges (top runs only) ─────────────────────
            vertex(vc, pose, normalMat, trtL0, 0, v0Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            // Side edges sample a 0..0.125 u strip of the belt texture, matching the 0.125
            // thickness between the outer and inner top levels.
            vertex(vc, pose, normalMat, trbL0, 0.125f, v0Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trbL1, 0.125f, v1Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trtL1, 0, v1Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);

            // The right edge lists its corners in the opposite order to the left edge and takes
            // the right normal, so the two edges mirror each other.
            vertex(vc, pose, normalMat, trtR0, 0, v0Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trtR1, 0, v1Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trbR1, 0.125f, v1Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, trbR0, 0.125f, v0Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);

            // ── Inlay strip, recessed below the top run ──────────────────────
            Vec3 inRight0 = rightDir0.m_82490_(INLAY_HALF_WIDTH);
            Vec3 inRight1 = rightDir1.m_82490_(INLAY_HALF_WIDTH);
            Vec3 n0InlayTop = n0.m_82490_(inlayTop);
            Vec3 n1InlayTop = n1.m_82490_(inlayTop);
            // Inlay corners sit ±5/16 across and 0.25 along the normal, inside the 7/16 top face
            // and 1/16 below it.
            Vec3 iL0 = startPos.m_82546_(inRight0).m_82549_(n0InlayTop);
            Vec3 iR0 = startPos.m_82549_(inRight0).m_82549_(n0InlayTop);
            Vec3 iL1 = endPos.m_82546_(inRight1).m_82549_(n1InlayTop);
            Vec3 iR1 = endPos.m_82549_(inRight1).m_82549_(n1InlayTop);
            // U 0.1875..0.8125 is the centre 10/16 of the texture, matching the inlay's 10/16
            // width so its texture lines up with the top face's.
            vertex(vc, pose, normalMat, iL0, 0.1875f, v0Top, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR0, 0.8125f, v0Top, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR1, 0.8125f, v1Top, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL1, 0.1875f, v1Top, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            // Inlay side walls
            Vec3 oeL0 = startPos.m_82546_(inRight0).m_82549_(n0OT), oeL1 = endPos.m_82546_(inRight1).m_82549_(n1OT);
            // Each wall spans from the outer top level down to the inlay surface along one inlay
            // edge, with a constant u at that edge.
            vertex(vc, pose, normalMat, oeL0, 0.1875f, v0Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL0, 0.1875f, v0Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL1, 0.1875f, v1Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, oeL1, 0.1875f, v1Top, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            Vec3 oeR0 = startPos.m_82549_(inRight0).m_82549_(n0OT), oeR1 = endPos.m_82549_(inRight1).m_82549_(n1OT);
            vertex(vc, pose, normalMat, oeR0, 0.8125f, v0Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, oeR1, 0.8125f, v1Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR1, 0.8125f, v1Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR0, 0.8125f, v0Top, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);

            // ── Bottom run, inner side (face up) ─────────────────────────────
            vertex(vc, pose, normalMat, brtL0, u0, v0Bot, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            // The bottom run's inner face points along +normal, toward the top run, and is
            // darkened like the top run's underside.
            vertex(vc, pose, normalMat, brtR0, u1, v0Bot, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brtR1, u1, v1Bot, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brtL1, u0, v1Bot, nx, ny, nz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);

            // ── Bottom run, outer side (face down) ───────────────────────────
            vertex(vc, pose, normalMat, brbR0, u0, v0Bot, -nx, -ny, -nz, cachedLight, r, g, b, alpha);
            // The bottom run's outer face points along −normal at full colour, the counterpart of
            // the top run's outer face.
            vertex(vc, pose, normalMat, brbL0, u1, v0Bot, -nx, -ny, -nz, cachedLight, r, g, b, alpha);
            vertex(vc, pose, normalMat, brbL1, u1, v1Bot, -nx, -ny, -nz, cachedLight, r, g, b, alpha);
            vertex(vc, pose, normalMat, brbR1, u0, v1Bot, -nx, -ny, -nz, cachedLight, r, g, b, alpha);

            // ── Bottom side edges ────────────────────────────────────────────
            vertex(vc, pose, normalMat, brtL0, 0, v0Bot, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            // Bottom edges span the inner and outer bottom levels, using the same u strip and the
            // same corner ordering as the top edges.
            vertex(vc, pose, normalMat, brbL0, 0.125f, v0Bot, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brbL1, 0.125f, v1Bot, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brtL1, 0, v1Bot, lnx, lny, lnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);

            vertex(vc, pose, normalMat, brtR0, 0, v0Bot, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brtR1, 0, v1Bot, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brbR1, 0.125f, v1Bot, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, brbR0, 0.125f, v0Bot, rnx, rny, rnz, cachedLight, darkR, darkG, darkB,
                GHOST_DARK_ALPHA);
        }
    }

    // ── End-wrap roller ──────────────────────────────────────────────────────

    /**
     * Renders the half-cylinder end-wrap roller at a ghost-preview terminus.
     * The wrap bends toward -tangent at the start and +tangent at the end.
     */
    private static void renderGhostEndWrap(VertexConsumer vc, Matrix4f pose, Matrix3f normalMat,
            int segmentIdx, int light, float r, float g, float b, float darkR, float darkG, float darkB) {
        // The roll is built in the frame at the given baked index. right is pre-scaled to the
        // belt's half width, so the L and R corners line up with the runs' side edges.
        Vec3 p = previewCurve.getBakedPosition(segmentIdx);
        Vec3 t = previewCurve.getBakedTangent(segmentIdx).m_82541_();
        Vec3 n = previewCurve.getBakedNormal(segmentIdx);
        Vec3 right = t.m_82537_(n).m_82541_().m_82490_(BELT_HALF_WIDTH);
        // Index 0 bends the wrap backward along −tangent; any other index bends it forward, which
        // is why callers pass either 0 or segments.
        float sign = (segmentIdx == 0) ? -1f : +1f;
        Vec3 wrapDir = t.m_82490_(sign);

        // The radii equal the run offsets, so the wrap's outer surface joins both runs' outer
        // faces and its inner surface joins their inner faces.
        float outerR = BELT_TOTAL_HALF, innerR = BELT_INNER_GAP / 2f;

        for (int i = 0; i < WRAP_SEGMENTS; i++) {
            // Sweeps 0..π in steps of π/8. With dir = n·cos a + wrapDir·sin a, a = 0 points along
            // +normal (top run), a = π/2 straight out past the end, and a = π along −normal
            // (bottom run).
            float a0 = (float) Math.PI * i / WRAP_SEGMENTS;
            float a1 = (float) Math.PI * (i + 1) / WRAP_SEGMENTS;
            float cos0 = (float) Math.cos(a0), sin0 = (float) Math.sin(a0);
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);

            Vec3 dir0 = n.m_82490_(cos0).m_82549_(wrapDir.m_82490_(sin0));
            Vec3 dir1 = n.m_82490_(cos1).m_82549_(wrapDir.m_82490_(sin1));

            Vec3 oL0 = p.m_82549_(dir0.m_82490_(outerR)).m_82546_(right);
            Vec3 oR0 = p.m_82549_(dir0.m_82490_(outerR)).m_82549_(right);
            Vec3 oL1 = p.m_82549_(dir1.m_82490_(outerR)).m_82546_(right);
            Vec3 oR1 = p.m_82549_(dir1.m_82490_(outerR)).m_82549_(right);
            Vec3 iL0 = p.m_82549_(dir0.m_82490_(innerR)).m_82546_(right);
            Vec3 iR0 = p.m_82549_(dir0.m_82490_(innerR)).m_82549_(right);
            Vec3 iL1 = p.m_82549_(dir1.m_82490_(innerR)).m_82546_(right);
            Vec3 iR1 = p.m_82549_(dir1.m_82490_(innerR)).m_82549_(right);

            // Each slice is flat-shaded with the normalised mid-direction of its two edges; the
            // inner face uses its negation.
            Vec3 avgDir = dir0.m_82549_(dir1).m_82541_();
            float fnx = (float) avgDir.f_82479_, fny = (float) avgDir.f_82480_, fnz = (float) avgDir.f_82481_;
            // Wrap v advances half a texture repeat across the half turn, and is negative at the
            // start end. Slice 2 of 8 at the start runs from −0.125 to −0.1875.
            float wrapFrac0 = (float) i / WRAP_SEGMENTS;
            float wrapFrac1 = (float) (i + 1) / WRAP_SEGMENTS;
            float vDir = (segmentIdx == 0) ? -1f : +1f;
            float wrapV0 = wrapFrac0 * 0.5f * vDir;
            float wrapV1 = wrapFrac1 * 0.5f * vDir;

            // The outer surface gets full colour and alpha; the inner surface that follows is
            // darkened and lists R before L, reversing the order.
            vertex(vc, pose, normalMat, oL0, 0f, wrapV0, fnx, fny, fnz, light, r, g, b, GHOST_ALPHA);
            vertex(vc, pose, normalMat, oR0, 1f, wrapV0, fnx, fny, fnz, light, r, g, b, GHOST_ALPHA);
            vertex(vc, pose, normalMat, oR1, 1f, wrapV1, fnx, fny, fnz, light, r, g, b, GHOST_ALPHA);
            vertex(vc, pose, normalMat, oL1, 0f, wrapV1, fnx, fny, fnz, light, r, g, b, GHOST_ALPHA);

            vertex(vc, pose, normalMat, iR0, 0f, wrapV0, -fnx, -fny, -fnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL0, 1f, wrapV0, -fnx, -fny, -fnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL1, 1f, wrapV1, -fnx, -fny, -fnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR1, 0f, wrapV1, -fnx, -fny, -fnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);

            // Side caps close each slice between the inner and outer radius at the belt edges,
            // using the same 0..0.125 u strip as the run edges.
            Vec3 leftN = right.m_82541_().m_82490_(-1);
            float wlnx = (float) leftN.f_82479_, wlny = (float) leftN.f_82480_, wlnz = (float) leftN.f_82481_;
            vertex(vc, pose, normalMat, oL0, 0, wrapV0, wlnx, wlny, wlnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL0, 0.125f, wrapV0, wlnx, wlny, wlnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iL1, 0.125f, wrapV1, wlnx, wlny, wlnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, oL1, 0, wrapV1, wlnx, wlny, wlnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);

            Vec3 rightN = right.m_82541_();
            float wrnx = (float) rightN.f_82479_, wrny = (float) rightN.f_82480_, wrnz = (float) rightN.f_82481_;
            vertex(vc, pose, normalMat, oR0, 0, wrapV0, wrnx, wrny, wrnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, oR1, 0, wrapV1, wrnx, wrny, wrnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR1, 0.125f, wrapV1, wrnx, wrny, wrnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
            vertex(vc, pose, normalMat, iR0, 0.125f, wrapV0, wrnx, wrny, wrnz, light, darkR, darkG, darkB, GHOST_DARK_ALPHA);
        }
    }

    // ── Shaft roller ─────────────────────────────────────────────────────────

    private static void renderGhostShaftRoller(VertexConsumer vc, Matrix4f pose, Matrix3f normalMat,
            int segmentIdx, int light) {
        // Builds a box 1 block long across the belt (±0.5 along rightDir) with a 0.25 square
        // section, centred on the curve end and oriented by its tangent and normal.
        Vec3 p = previewCurve.getBakedPosition(segmentIdx);
        Vec3 t = previewCurve.getBakedTangent(segmentIdx).m_82541_();
        Vec3 n = previewCurve.getBakedNormal(segmentIdx);
        Vec3 rightDir = t.m_82537_(n).m_82541_();

        float shaftHalfLen = 0.5f;
        Vec3 leftEnd = p.m_82546_(rightDir.m_82490_(shaftHalfLen));
        Vec3 rightEnd = p.m_82549_(rightDir.m_82490_(shaftHalfLen));
        Vec3 fwd = t.m_82490_(SHAFT_HALF);
        Vec3 up = n.m_82490_(SHAFT_HALF);

        // The eight corners combine ±0.5 along the axis with ±SHAFT_HALF along both the tangent
        // and the normal.
        Vec3 ltf = leftEnd.m_82546_(fwd).m_82549_(up);
        Vec3 ltb = leftEnd.m_82549_(fwd).m_82549_(up);
        Vec3 lbf = leftEnd.m_82546_(fwd).m_82546_(up);
        Vec3 lbb = leftEnd.m_82549_(fwd).m_82546_(up);
        Vec3 rtf = rightEnd.m_82546_(fwd).m_82549_(up);
        Vec3 rtb = rightEnd.m_82549_(fwd).m_82549_(up);
        Vec3 rbb = rightEnd.m_82549_(fwd).m_82546_(up);
        Vec3 rbf = rightEnd.m_82546_(fwd).m_82546_(up);

        // Long faces take the 3/8..5/8 u column over full v, a strip a quarter of the texture wide
        // to match the 0.25 shaft width; the end caps take the central 3/8..5/8 square.
        float su0 = 3f / 8f, su1 = 5f / 8f, sv0 = 0f, sv1 = 1f;
        float tu0 = 3f / 8f, tu1 = 5f / 8f, tv0 = 3f / 8f, tv1 = 5f / 8f;
        // The colour is white, so the texture shows unmodified at ghost alpha.
        float a = GHOST_ALPHA;
        float fnx = (float) t.f_82479_, fny = (float) t.f_82480_, fnz = (float) t.f_82481_;
        float bnx = -fnx, bny = -fny, bnz = -fnz;
        float unx = (float) n.f_82479_, uny = (float) n.f_82480_, unz = (float) n.f_82481_;
        float dnx = -unx, dny = -uny, dnz = -unz;

        // Four long faces follow, facing +normal, −normal, −tangent and +tangent, and then the two
        // end caps.
        vertex(vc, pose, normalMat, ltb, su0, sv0, unx, uny, unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtb, su0, sv1, unx, uny, unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtf, su1, sv1, unx, uny, unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, ltf, su1, sv0, unx, uny, unz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, lbf, su0, sv0, dnx, dny, dnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbf, su0, sv1, dnx, dny, dnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbb, su1, sv1, dnx, dny, dnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbb, su1, sv0, dnx, dny, dnz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, ltf, su0, sv0, bnx, bny, bnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtf, su0, sv1, bnx, bny, bnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbf, su1, sv1, bnx, bny, bnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbf, su1, sv0, bnx, bny, bnz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, rtb, su0, sv0, fnx, fny, fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, ltb, su0, sv1, fnx, fny, fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbb, su1, sv1, fnx, fny, fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbb, su1, sv0, fnx, fny, fnz, light, 1f, 1f, 1f, a);

        // The caps close the shaft's two ends, each using its end's axis direction as its normal.
        Vec3 leftNorm = rightDir.m_82490_(-1);
        float llnx = (float) leftNorm.f_82479_, llny = (float) leftNorm.f_82480_, llnz = (float) leftNorm.f_82481_;
        vertex(vc, pose, normalMat, ltf, tu0, tv0, llnx, llny, llnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbf, tu0, tv1, llnx, llny, llnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbb, tu1, tv1, llnx, llny, llnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, ltb, tu1, tv0, llnx, llny, llnz, light, 1f, 1f, 1f, a);

        float rrnx = (float) rightDir.f_82479_, rrny = (float) rightDir.f_82480_, rrnz = (float) rightDir.f_82481_;
        vertex(vc, pose, normalMat, rtb, tu0, tv0, rrnx, rrny, rrnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbb, tu0, tv1, rrnx, rrny, rrnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbf, tu1, tv1, rrnx, rrny, rrnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtf, tu1, tv0, rrnx, rrny, rrnz, light, 1f, 1f, 1f, a);
    }

    // ── Bark sleeve ──────────────────────────────────────────────────────────

    private static void renderGhostBarkSleeve(VertexConsumer vc, Matrix4f pose, Matrix3f normalMat,
            int segmentIdx, int light) {
        // A box centred on the curve end, 7/16 along the shaft axis, 0.375 along the normal
        // (SHAFT_HALF plus 1/16 on each side) and 5/16 along the tangent, so it surrounds the 0.25
        // shaft section.
        Vec3 p = previewCurve.getBakedPosition(segmentIdx);
        Vec3 t = previewCurve.getBakedTangent(segmentIdx).m_82541_();
        Vec3 n = previewCurve.getBakedNormal(segmentIdx);
        Vec3 rightDir = t.m_82537_(n).m_82541_();

        float halfWidth = BARK_HALF_WIDTH;
        float halfHeight = SHAFT_HALF + 0.0625f;
        float halfDepth = BARK_HALF_TANGENT;

        Vec3 right = rightDir.m_82490_(halfWidth);
        Vec3 fwd = t.m_82490_(halfDepth);
        Vec3 up = n.m_82490_(halfHeight);

        Vec3 ltf = p.m_82546_(right).m_82546_(fwd).m_82549_(up);
        Vec3 ltb = p.m_82546_(right).m_82549_(fwd).m_82549_(up);
        Vec3 lbf = p.m_82546_(right).m_82546_(fwd).m_82546_(up);
        Vec3 lbb = p.m_82546_(right).m_82549_(fwd).m_82546_(up);
        Vec3 rtf = p.m_82549_(right).m_82546_(fwd).m_82549_(up);
        Vec3 rtb = p.m_82549_(right).m_82549_(fwd).m_82549_(up);
        Vec3 rbf = p.m_82549_(right).m_82546_(fwd).m_82546_(up);
        Vec3 rbb = p.m_82549_(right).m_82549_(fwd).m_82546_(up);

        // All six faces map the full 0..1 texture and use a white tint at ghost alpha.
        float a = GHOST_ALPHA;
        float fnx = (float) t.f_82479_, fny = (float) t.f_82480_, fnz = (float) t.f_82481_;
        float unx = (float) n.f_82479_, uny = (float) n.f_82480_, unz = (float) n.f_82481_;
        float rnx = (float) rightDir.f_82479_, rny = (float) rightDir.f_82480_, rnz = (float) rightDir.f_82481_;

        // Faces in order: +normal, −normal, −tangent, +tangent, −right, +right.
        vertex(vc, pose, normalMat, ltb, 0, 0, unx, uny, unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtb, 0, 1, unx, uny, unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtf, 1, 1, unx, uny, unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, ltf, 1, 0, unx, uny, unz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, lbf, 0, 0, -unx, -uny, -unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbf, 0, 1, -unx, -uny, -unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbb, 1, 1, -unx, -uny, -unz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbb, 1, 0, -unx, -uny, -unz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, ltf, 0, 0, -fnx, -fny, -fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtf, 1, 0, -fnx, -fny, -fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbf, 1, 1, -fnx, -fny, -fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbf, 0, 1, -fnx, -fny, -fnz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, rtb, 0, 0, fnx, fny, fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, ltb, 1, 0, fnx, fny, fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbb, 1, 1, fnx, fny, fnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbb, 0, 1, fnx, fny, fnz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, ltf, 0, 0, -rnx, -rny, -rnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbf, 0, 1, -rnx, -rny, -rnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, lbb, 1, 1, -rnx, -rny, -rnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, ltb, 1, 0, -rnx, -rny, -rnz, light, 1f, 1f, 1f, a);

        vertex(vc, pose, normalMat, rtb, 0, 0, rnx, rny, rnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbb, 0, 1, rnx, rny, rnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rbf, 1, 1, rnx, rny, rnz, light, 1f, 1f, 1f, a);
        vertex(vc, pose, normalMat, rtf, 1, 0, rnx, rny, rnz, light, 1f, 1f, 1f, a);
    }

    // ── Block outline ────────────────────────────────────────────────────────

    private static void renderBlockOutline(PoseStack ms, MultiBufferSource.BufferSource bufferSource,
            BlockPos pos) {
        // Uses the stack's current pose, which renderOverlay has already shifted by the camera, so
        // block coordinates can be given directly. Each vertex carries only a position and a
        // colour.
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_269166_());
        Matrix4f pose = ms.m_85850_().m_252922_();

        // The same channels as COLOR_INVALID, fixed rather than blended, at alpha 0.4.
        float r = 0xEA / 255f;
        float g = 0x5E / 255f;
        float b = 0x2B / 255f;
        float a = 0.4f;
        // Each face is pushed 0.005 outside the block so the box sits just off the block's own
        // faces. Block (2,64,−1) spans x 1.995..3.005, y 63.995..65.005 and z −1.005..0.005.
        float pad = 0.005f;

        float x0 = pos.m_123341_() - pad, x1 = pos.m_123341_() + 1 + pad;
        float y0 = pos.m_123342_() - pad, y1 = pos.m_123342_() + 1 + pad;
        float z0 = pos.m_123343_() - pad, z1 = pos.m_123343_() + 1 + pad;

        // Six translucent faces slightly larger than the block.
        // Top
        vc.m_252986_(pose, x0, y1, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y1, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y1, z1).m_85950_(r, g, b, a).m_5752_();
        // Bottom
        vc.m_252986_(pose, x0, y0, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y0, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y0, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        // North
        vc.m_252986_(pose, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y0, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y1, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y1, z0).m_85950_(r, g, b, a).m_5752_();
        // South
        vc.m_252986_(pose, x0, y1, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y0, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y0, z1).m_85950_(r, g, b, a).m_5752_();
        // West
        vc.m_252986_(pose, x0, y0, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y1, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x0, y1, z1).m_85950_(r, g, b, a).m_5752_();
        // East
        vc.m_252986_(pose, x1, y0, z0).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y0, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        vc.m_252986_(pose, x1, y1, z0).m_85950_(r, g, b, a).m_5752_();
    }

    // ── Vertex helper ────────────────────────────────────────────────────────

    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
            Vec3 pos, float u, float v,
            float nx, float ny, float nz, int light,
            float r, float g, float b, float a) {
        // Writes one vertex as position, colour, uv, the default overlay, packed light and normal,
        // then ends it. The position goes through the pose matrix and the normal through the
        // normal matrix, so callers pass level-space values.
        vc.m_252986_(pose, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
            .m_85950_(r, g, b, a)
            .m_7421_(u, v)
            .m_86008_(OverlayTexture.f_118083_)
            .m_85969_(light)
            .m_252939_(normal, nx, ny, nz)
            .m_5752_();
    }

    // ── Lighting ─────────────────────────────────────────────────────────────

    private static int getLightAt(Vec3 worldPos) {
        // Without a level, returns a fixed packed light value instead of sampling.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return 0xF000F0;
        }
        // Takes the block containing the point, then packs that block's block light and sky light
        // into the single int used for the vertex light field.
        BlockPos lightPos = BlockPos.m_274446_(worldPos);
        int block = mc.f_91073_.m_45517_(LightLayer.BLOCK, lightPos);
        int sky = mc.f_91073_.m_45517_(LightLayer.SKY, lightPos);
        return LightTexture.m_109885_(block, sky);
    }

    // ── Flush ────────────────────────────────────────────────────────────────

    /**
     * Draws the current contents of all preview render-type buffers.
     */
    public static void flushGhostBuffers(MultiBufferSource.BufferSource bufferSource) {
        // Ends the batches for the three texture render types filled by renderOverlay and for the
        // outline type, so the preview is drawn at this call.
        bufferSource.m_109912_(RenderType.m_110473_(BELT_TEXTURE));
        bufferSource.m_109912_(RenderType.m_110473_(SHAFT_TEXTURE));
        bufferSource.m_109912_(RenderType.m_110473_(BARK_TEXTURE));
        bufferSource.m_109912_(RenderType.m_269166_());
    }

    /** Returns whether there is currently an active preview curve. */
    public static boolean hasPreview() {
        // True exactly when clientTick has left a built curve, which is also the only case in
        // which renderOverlay draws anything.
        return previewCurve != null;
    }
}
