/*
 * Draws curved conveyor belts on the client. For each curve whose key this block entity controls,
 * it builds a two-run belt strip along the curve's baked samples, half-cylinder wraps at both
 * ends, a bark sleeve and a rotating square shaft at each endpoint, and then the items in that
 * curve's inventory. renderSafe drives the work. renderBeltSurface shifts the pose stack by minus
 * the block position, so curve points given in world coordinates land relative to the block, and
 * the wrap, sleeve and roller helpers draw with that same pose before m_85849_ restores it. Every
 * face is four consecutive calls to one vertex helper, lit by light sampled from the world at
 * world-space points.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor.client;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlock;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorInventory;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedTransportedItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders belt surfaces for each curve connection, plus transported items
 * on the controller's inventory.
 */
@OnlyIn(Dist.CLIENT)
public class CurvedConveyorRenderer extends SafeBlockEntityRenderer<CurvedConveyorBlockEntity> {

    /**
     * Texture for the belt strip and both end wraps; renderBeltSurface requests one buffer for it
     * and passes that buffer to renderEndWrap.
     */
    private static final ResourceLocation BELT_TEXTURE = new ResourceLocation(
        "createmoreconveyor", "textures/block/belt.png");

    /**
     * Texture for the square shaft drawn by renderShaftRoller, which only samples its 6/16 to
     * 10/16 columns.
     */
    private static final ResourceLocation SHAFT_TEXTURE = new ResourceLocation(
        "create", "textures/block/axis.png");

    /**
     * Texture for the sleeve boxes from renderBarkSleeve; each sleeve face maps the full 0 to 1
     * range in U and V.
     */
    private static final ResourceLocation BARK_TEXTURE = new ResourceLocation(
        "minecraft", "textures/block/stripped_spruce_log.png");

    // Flat belt dimensions
    private static final float BELT_HALF_WIDTH = 7.0f / 16.0f;   // total half-width to edge
    /**
     * Also the half-width of the inlay floor and the offset of its two inner walls, so each flange
     * is 7/16 - 5/16 = 2/16 wide.
     */
    private static final float INLAY_HALF_WIDTH = 5.0f / 16.0f;  // half-width to inner face of flanges
    private static final float INLAY_DEPTH = 1.0f / 16.0f;       // depth of the inlay indent
    private static final float BELT_SURFACE_THICK = 2.0f / 16.0f;
    /**
     * Half of this, 3/16, is the offset of the inner faces of both runs and the inner radius of
     * the end wraps, so the two runs sit 6/16 apart.
     */
    private static final float BELT_INNER_GAP = 6.0f / 16.0f;
    /**
     * Outer offset of both runs along the normal (+5/16 for the top run, -5/16 for the bottom run)
     * and the outer wrap radius, so each run is 5/16 - 3/16 = 2/16 thick.
     */
    private static final float BELT_TOTAL_HALF = 5.0f / 16.0f;
    /**
     * Each step sweeps pi/8 radians, so every wrap face is built from eight quads over the half
     * turn.
     */
    private static final int WRAP_SEGMENTS = 8; // arc steps of the end wraps

    // Shaft roller dimensions
    private static final float SHAFT_HALF = 0.125f; // 1/8 block each side = 1/4 total width
    /**
     * Unit shaft directions: the renderers pick AXIS_X when the axis is X and AXIS_Z for every
     * other axis.
     */
    private static final Vec3 AXIS_X = new Vec3(1, 0, 0);
    private static final Vec3 AXIS_Z = new Vec3(0, 0, 1);

    // Bark sleeve dimensions
    private static final float BARK_HALF_TANGENT = 0.15625f;
    /**
     * Half extent of the sleeve along the shaft, 3.5/16, so the sleeve is 7/16 long; its other
     * sizes are BARK_HALF_TANGENT along rotFwd and a fixed 3/16 along rotUp.
     */
    private static final float BARK_HALF_WIDTH = 0.21875f;

    /**
     * Takes the provider context but keeps nothing from it; all data used at draw time comes from
     * the block entity and its curves.
     */
    public CurvedConveyorRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Returns early when m_58904_ is null or the curve map is empty. Otherwise it walks every
     * curve entry and skips each key that fails isController, so only controller keys produce belt
     * geometry and items. The incoming light goes only to the belt surface, and even there it is
     * replaced by sampled light.
     */
    @Override
    protected void renderSafe(CurvedConveyorBlockEntity be, float partialTicks,
                               PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
        if (be.m_58904_() == null) return;

        Map<BlockPos, ConveyorBezierConnection> curves = be.getCurves();
        if (curves.isEmpty()) return;

        // Only render curves for positions where this BE is the controller
        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
            if (!be.isController(entry.getKey())) continue;
            ConveyorBezierConnection curve = entry.getValue();
            renderBeltSurface(be, curve, partialTicks, ms, buffer, light, overlay);
            // Render items on this curve's inventory
            CurvedConveyorInventory inv = be.getInventory(entry.getKey());
            // getInventory can return null for a key, in which case only the belt is drawn. Items
            // get their own sampled light, so the light argument is not passed on.
            if (inv != null) renderItemsOnBelt(be, curve, inv, partialTicks, ms, buffer, overlay);
        }
    }

    /**
     * Builds the belt one segment at a time from the baked positions, tangents and normals.
     * Segment i uses samples i and i + 1, so the baked data is read at indices 0 through segments.
     * Each segment emits the top run's four faces, the inlay channel (floor and two walls) and the
     * bottom run's four faces. After the loop it draws both end wraps, sleeves and rollers with
     * the same pose, then restores the stack.
     */
    private void renderBeltSurface(CurvedConveyorBlockEntity be, ConveyorBezierConnection curve,
                                    float partialTicks, PoseStack ms, MultiBufferSource buffer,
                                    int light, int overlay) {
        int segments = curve.getSegmentCount();
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110458_(BELT_TEXTURE));

        // V-scroll offset for belt animation
        float speed = be.getSpeed();
        // vScroll stays 0 when speed is zero or m_58904_ is null, which holds the texture still.
        float vScroll = 0;
        // Example of the scroll: time 960, partialTicks 0 and beltSpeed 16 give rawScroll = -960 *
        // 16 / 480 = -32. floor(-32 / 256) is -1, so vScroll = -32 + 256 = 224. The result always
        // lies in [0, 256), even for negative raw values.
        if (be.m_58904_() != null && speed != 0) {
            float beltSpeed = speed;
            BlockState state = be.m_58900_();
            if (state.m_61138_(CurvedConveyorBlock.FACING)) {
                Direction facing = state.m_61143_(CurvedConveyorBlock.FACING);
                // The shaft axis comes from FACING through m_122427_ and m_122434_. Only X maps to
                // AXIS_X; every other axis uses AXIS_Z.
                Direction.Axis shaftAxis = facing.m_122427_().m_122434_();
                Vec3 axisVec = (shaftAxis == Direction.Axis.X) ? AXIS_X : AXIS_Z;
                boolean isPosA = be.m_58899_().equals(curve.getPosA());
                // Use tangent going AWAY from this endpoint into the curve
                Vec3 tangent = isPosA ? curve.getTangent(0) : curve.getTangent(1);
                tangent = tangent.m_82541_();
                // The y component of tangent x axisVec equals tangent.z for an X shaft and
                // -tangent.x for a Z shaft. Example: an X shaft with tangent (0, 0, -1) gives -1,
                // so beltSpeed becomes -speed and the scroll runs the other way.
                double sign = tangent.m_82537_(axisVec).f_82480_;
                // A tangent with no component across the shaft gives 0 and leaves beltSpeed equal
                // to speed.
                if (sign != 0) {
                    beltSpeed = speed * (float) Math.signum(sign);
                }
            }
            // Scroll: render_ticks * speed / 480
            double rawScroll = -(be.m_58904_().m_46467_() + (double) partialTicks) * beltSpeed / 480.0;
            // Proper modulo for negative values (floorMod)
            vScroll = (float) (rawScroll - Math.floor(rawScroll / 256.0) * 256.0);
        }

        // V grows by the curve length over the whole strip, so a curve of length 5 repeats the
        // texture five times from end to end.
        float beltTiles = (float) curve.getLength();
        // Tint for top surface
        float[] tint = curve.getTintRGB();
        float r = tint[0], g = tint[1], b = tint[2];
        // The underside, edges, channel and bottom run's inner face use 65% of the tint. Example:
        // tint (1.0, 0.5, 0.2) darkens to (0.65, 0.325, 0.13).
        float darkR = r * 0.65f, darkG = g * 0.65f, darkB = b * 0.65f;

        // Offsets along the normal for the top and bottom runs of the flat belt
        float topRunTop = BELT_TOTAL_HALF;
        // The inner faces of the two runs sit at +3/16 and -3/16 along the normal, which leaves
        // the 6/16 gap between them.
        float topRunBot = BELT_INNER_GAP / 2f;
        float botRunTop = -BELT_INNER_GAP / 2f;
        float botRunBot = -BELT_TOTAL_HALF;

        // m_85836_ here pairs with the m_85849_ at the end of this method. Between them the stack
        // is shifted by minus the block position, because baked curve points are world
        // coordinates; getLightAt reads them as such. The wrap, sleeve and roller calls must stay
        // before that m_85849_, since they use the matrices captured just below.
        ms.m_85836_();
        Vec3 bePos = Vec3.m_82528_(be.m_58899_());
        ms.m_85837_(-bePos.f_82479_, -bePos.f_82480_, -bePos.f_82481_);
        // Captured once after the shift and reused by every vertex in every segment, wrap, sleeve
        // and roller.
        Matrix4f pose = ms.m_85850_().m_252922_();
        Matrix3f normalMat = ms.m_85850_().m_252943_();

        // Pre-compute constants
        float inlayTop = topRunTop - INLAY_DEPTH; // 5/16 - 1/16 = 4/16
        // Light is read again only every segments / 16 segments, and at least once per segment.
        // Example: 40 segments give an interval of 2, so light is read at i = 0, 2, 4 and so on;
        // 10 segments give 1, so it is read at every segment.
        int lightSampleInterval = Math.max(1, segments / 16);
        // Sets a first value for cachedLight; the loop overwrites it at i = 0 because 0 % interval
        // is always 0.
        int cachedLight = getLightAt(be, curve.getBakedPosition(0));

        // Consecutive segments share the sample between them, so the edge points of segment i and
        // segment i + 1 match and the strip has no gaps.
        for (int i = 0; i < segments; i++) {
            Vec3 p0 = curve.getBakedPosition(i);
            Vec3 p1 = curve.getBakedPosition(i + 1);
            Vec3 t0 = curve.getBakedTangent(i).m_82541_();
            Vec3 t1 = curve.getBakedTangent(i + 1).m_82541_();
            // Pre-computed up normals
            Vec3 n0 = curve.getBakedNormal(i);
            Vec3 n1 = curve.getBakedNormal(i + 1);

            // Belt width direction: perpendicular to tangent and normal
            Vec3 rightDir0 = t0.m_82537_(n0).m_82541_();
            Vec3 rightDir1 = t1.m_82537_(n1).m_82541_();

            Vec3 right0 = rightDir0.m_82490_(BELT_HALF_WIDTH);
            Vec3 right1 = rightDir1.m_82490_(BELT_HALF_WIDTH);

            // Side face normals as floats
            float lnx = (float)(-rightDir0.f_82479_), lny = (float)(-rightDir0.f_82480_), lnz = (float)(-rightDir0.f_82481_);
            float rnx = (float)(rightDir0.f_82479_), rny = (float)(rightDir0.f_82480_), rnz = (float)(rightDir0.f_82481_);

            // Pre-compute normal offsets as vectors
            Vec3 n0TT = n0.m_82490_(topRunTop);
            Vec3 n0TB = n0.m_82490_(topRunBot);
            Vec3 n0BT = n0.m_82490_(botRunTop);
            Vec3 n0BB = n0.m_82490_(botRunBot);
            Vec3 n1TT = n1.m_82490_(topRunTop);
            Vec3 n1TB = n1.m_82490_(topRunBot);
            Vec3 n1BT = n1.m_82490_(botRunTop);
            Vec3 n1BB = n1.m_82490_(botRunBot);

            // Top run corners
            Vec3 trtL0 = p0.m_82546_(right0).m_82549_(n0TT);
            Vec3 trtR0 = p0.m_82549_(right0).m_82549_(n0TT);
            Vec3 trtL1 = p1.m_82546_(right1).m_82549_(n1TT);
            Vec3 trtR1 = p1.m_82549_(right1).m_82549_(n1TT);
            Vec3 trbL0 = p0.m_82546_(right0).m_82549_(n0TB);
            Vec3 trbR0 = p0.m_82549_(right0).m_82549_(n0TB);
            Vec3 trbL1 = p1.m_82546_(right1).m_82549_(n1TB);
            Vec3 trbR1 = p1.m_82549_(right1).m_82549_(n1TB);

            // Bottom run corners
            Vec3 brtL0 = p0.m_82546_(right0).m_82549_(n0BT);
            Vec3 brtR0 = p0.m_82549_(right0).m_82549_(n0BT);
            Vec3 brtL1 = p1.m_82546_(right1).m_82549_(n1BT);
            Vec3 brtR1 = p1.m_82549_(right1).m_82549_(n1BT);
            Vec3 brbL0 = p0.m_82546_(right0).m_82549_(n0BB);
            Vec3 brbR0 = p0.m_82549_(right0).m_82549_(n0BB);
            Vec3 brbL1 = p1.m_82546_(right1).m_82549_(n1BB);
            Vec3 brbR1 = p1.m_82549_(right1).m_82549_(n1BB);

            // U spans the full texture width from one edge to the other
            float u0 = 0.0f;
            float u1 = 1.0f;
            // Distances scale the segment fraction by the curve length. Example: length 5, 10
            // segments and i = 3 give dist0 = 1.5 and dist1 = 2.0.
            float dist0 = (float) i / segments * beltTiles;
            float dist1 = (float) (i + 1) / segments * beltTiles;
            // Top run: V scrolls with vScroll
            // Bottom run: V reversed along curve
            float v0top = dist0 + vScroll;
            float v1top = dist1 + vScroll;
            // The bottom run counts from the far end. With the same numbers, v0bot = 5 - 1.5 +
            // vScroll = 3.5 + vScroll, so its texture runs opposite to the top run.
            float v0bot = (beltTiles - dist0) + vScroll;
            float v1bot = (beltTiles - dist1) + vScroll;

            // Sample lighting every N segments
            if (i % lightSampleInterval == 0) cachedLight = getLightAt(be, p0);
            float nx = (float) n0.f_82479_, ny = (float) n0.f_82480_, nz = (float) n0.f_82481_;

            // ===== Top run faces =====

            // Top outer face (up-facing)
            vertex(vc, pose, normalMat, trtL0, u0, v0top, nx, ny, nz, cachedLight, overlay, r, g, b);
            vertex(vc, pose, normalMat, trtR0, u1, v0top, nx, ny, nz, cachedLight, overlay, r, g, b);
            vertex(vc, pose, normalMat, trtR1, u1, v1top, nx, ny, nz, cachedLight, overlay, r, g, b);
            vertex(vc, pose, normalMat, trtL1, u0, v1top, nx, ny, nz, cachedLight, overlay, r, g, b);

            // Bottom outer face (down-facing)
            vertex(vc, pose, normalMat, trbR0, u0, v0top, -nx, -ny, -nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbL0, u1, v0top, -nx, -ny, -nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbL1, u1, v1top, -nx, -ny, -nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbR1, u0, v1top, -nx, -ny, -nz, cachedLight, overlay, darkR, darkG, darkB);

            // Left outer edge: TL0->BL0->BL1->TL1 (dN = -rightDir)
            vertex(vc, pose, normalMat, trtL0, 0f, v0top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbL0, 1f/8f, v0top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbL1, 1f/8f, v1top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trtL1, 0f, v1top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);

            // Right outer edge: TR0->TR1->BR1->BR0 (dP = +rightDir)
            vertex(vc, pose, normalMat, trtR0, 0f, v0top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trtR1, 0f, v1top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbR1, 1f/8f, v1top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, trbR0, 1f/8f, v0top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);

            // ===== Inlay channel: floor and two side walls =====
            Vec3 inRight0 = rightDir0.m_82490_(INLAY_HALF_WIDTH);
            Vec3 inRight1 = rightDir1.m_82490_(INLAY_HALF_WIDTH);
            Vec3 n0InlayTop = n0.m_82490_(inlayTop);
            Vec3 n1InlayTop = n1.m_82490_(inlayTop);
            Vec3 iL0 = p0.m_82546_(inRight0).m_82549_(n0InlayTop);
            Vec3 iR0 = p0.m_82549_(inRight0).m_82549_(n0InlayTop);
            Vec3 iL1 = p1.m_82546_(inRight1).m_82549_(n1InlayTop);
            Vec3 iR1 = p1.m_82549_(inRight1).m_82549_(n1InlayTop);

            // Inner face (up-facing, at inlayTop)
            vertex(vc, pose, normalMat, iL0, 0.1875f, v0top, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR0, 0.8125f, v0top, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR1, 0.8125f, v1top, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL1, 0.1875f, v1top, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);

            // Vertical wall left (between inlayTop and topRunTop)
            Vec3 oeL0 = p0.m_82546_(inRight0).m_82549_(n0TT);
            Vec3 oeL1 = p1.m_82546_(inRight1).m_82549_(n1TT);
            vertex(vc, pose, normalMat, oeL0, 0.1875f, v0top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL0, 0.1875f, v0top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL1, 0.1875f, v1top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, oeL1, 0.1875f, v1top, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);

            // Vertical wall right (between inlayTop and topRunTop)
            Vec3 oeR0 = p0.m_82549_(inRight0).m_82549_(n0TT);
            Vec3 oeR1 = p1.m_82549_(inRight1).m_82549_(n1TT);
            vertex(vc, pose, normalMat, oeR0, 0.8125f, v0top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, oeR1, 0.8125f, v1top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR1, 0.8125f, v1top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR0, 0.8125f, v0top, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);

            // ===== Bottom run (4 corners) =====

            // Bottom run up-facing
            vertex(vc, pose, normalMat, brtL0, u0, v0bot, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brtR0, u1, v0bot, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brtR1, u1, v1bot, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brtL1, u0, v1bot, nx, ny, nz, cachedLight, overlay, darkR, darkG, darkB);

            // Bottom run down-facing (normal outward, faces downward)
            vertex(vc, pose, normalMat, brbR0, u0, v0bot, -nx, -ny, -nz, cachedLight, overlay, r, g, b);
            vertex(vc, pose, normalMat, brbL0, u1, v0bot, -nx, -ny, -nz, cachedLight, overlay, r, g, b);
            vertex(vc, pose, normalMat, brbL1, u1, v1bot, -nx, -ny, -nz, cachedLight, overlay, r, g, b);
            vertex(vc, pose, normalMat, brbR1, u0, v1bot, -nx, -ny, -nz, cachedLight, overlay, r, g, b);

            // Bottom run left edge (2/16 wide, pointing -right)
            vertex(vc, pose, normalMat, brtL0, 0f, v0bot, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brbL0, 1f/8f, v0bot, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brbL1, 1f/8f, v1bot, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brtL1, 0f, v1bot, lnx, lny, lnz, cachedLight, overlay, darkR, darkG, darkB);

            // Bottom run right edge (2/16 wide, pointing +right)
            vertex(vc, pose, normalMat, brtR0, 0f, v0bot, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brtR1, 0f, v1bot, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brbR1, 1f/8f, v1bot, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, brbR0, 1f/8f, v0bot, rnx, rny, rnz, cachedLight, overlay, darkR, darkG, darkB);
        }

        // ===== Belt wraps around the rollers at both endpoints =====
        int startLight = getLightAt(be, curve.getBakedPosition(0));
        int endLight = getLightAt(be, curve.getBakedPosition(segments));
        // Index 0 wraps backward and index segments wraps forward. Both use vScroll, so the wrap
        // texture moves with the runs.
        renderEndWrap(vc, ms, curve, 0, startLight, overlay, r, g, b, vScroll);
        renderEndWrap(vc, ms, curve, segments, endLight, overlay, r, g, b, vScroll);

        // ===== Bark sleeves on endpoint shafts =====
        VertexConsumer barkVc = buffer.m_6299_(RenderType.m_110458_(BARK_TEXTURE));
        renderBarkSleeve(barkVc, ms, curve, 0, startLight, overlay, be, partialTicks);
        renderBarkSleeve(barkVc, ms, curve, segments, endLight, overlay, be, partialTicks);

        // ===== Roller pulleys at endpoints (dynamic shaft texture) =====
        VertexConsumer shaftVc = buffer.m_6299_(RenderType.m_110458_(SHAFT_TEXTURE));
        renderShaftRoller(shaftVc, ms, curve, 0, startLight, overlay, be, partialTicks);
        renderShaftRoller(shaftVc, ms, curve, segments, endLight, overlay, be, partialTicks);

        // Restores the stack to what renderSafe passed in; renderItemsOnBelt depends on this
        // because it applies its own block-relative shift.
        ms.m_85849_();
    }

    /** Half-cylinder wrap joining the top and bottom runs at one end of the curve. */
    private void renderEndWrap(VertexConsumer vc, PoseStack ms, ConveyorBezierConnection curve,
                                int segmentIdx, int light, int overlay, float r, float g, float b, float vScroll) {
        // Reads the baked sample at segmentIdx, so the index must be 0 or a valid end index such
        // as segments.
        Vec3 p = curve.getBakedPosition(segmentIdx);
        Vec3 t = curve.getBakedTangent(segmentIdx).m_82541_();
        Vec3 n = curve.getBakedNormal(segmentIdx);
        Vec3 right = t.m_82537_(n).m_82541_().m_82490_(BELT_HALF_WIDTH);

        // Wrap bends backward at the start endpoint and forward at the end endpoint
        float sign = (segmentIdx == 0) ? -1f : 1f;
        Vec3 wrapDir = t.m_82490_(sign);
        // The radii match the run offsets. At angle 0 the outer edge sits at p + n * 5/16, the top
        // run's upper corner at that sample. At pi it reaches p - n * 5/16, the bottom run's lower
        // corner, so the wrap closes the loop between the runs.
        float outerR = BELT_TOTAL_HALF;
        float innerR = BELT_INNER_GAP / 2f;
        Matrix4f pose = ms.m_85850_().m_252922_();
        Matrix3f normalMat = ms.m_85850_().m_252943_();
        float darkR = r * 0.65f, darkG = g * 0.65f, darkB = b * 0.65f;

        for (int i = 0; i < WRAP_SEGMENTS; i++) {
            // Sweep from the top run (normal) to the bottom run (-normal)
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

            // The face normal is the average of the two step directions, normalised again, so each
            // quad gets one normal halfway through its arc step.
            Vec3 avgDir = dir0.m_82549_(dir1).m_82541_();
            float fnx = (float) avgDir.f_82479_, fny = (float) avgDir.f_82480_, fnz = (float) avgDir.f_82481_;

            float wrapFrac0 = (float) i / WRAP_SEGMENTS;
            float wrapFrac1 = (float) (i + 1) / WRAP_SEGMENTS;
            // V advances 0.5 over the half turn: it goes negative at the start endpoint and
            // positive at the end endpoint, then shifts by vScroll. Example: at the end endpoint,
            // step 4 of 8 gives 4/8 * 0.5 = 0.25 + vScroll.
            float vDir = (segmentIdx == 0) ? -1f : 1f;
            float wrapV0 = wrapFrac0 * 0.5f * vDir + vScroll;
            float wrapV1 = wrapFrac1 * 0.5f * vDir + vScroll;

            // Outer face
            vertex(vc, pose, normalMat, oL0, 0f, wrapV0, fnx, fny, fnz, light, overlay, r, g, b);
            vertex(vc, pose, normalMat, oR0, 1f, wrapV0, fnx, fny, fnz, light, overlay, r, g, b);
            vertex(vc, pose, normalMat, oR1, 1f, wrapV1, fnx, fny, fnz, light, overlay, r, g, b);
            vertex(vc, pose, normalMat, oL1, 0f, wrapV1, fnx, fny, fnz, light, overlay, r, g, b);

            // Inner face
            vertex(vc, pose, normalMat, iR0, 0f, wrapV0, -fnx, -fny, -fnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL0, 1f, wrapV0, -fnx, -fny, -fnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL1, 1f, wrapV1, -fnx, -fny, -fnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR1, 0f, wrapV1, -fnx, -fny, -fnz, light, overlay, darkR, darkG, darkB);

            // Left edge
            Vec3 leftN = right.m_82541_().m_82490_(-1);
            float lnx = (float) leftN.f_82479_, lny = (float) leftN.f_82480_, lnz = (float) leftN.f_82481_;
            vertex(vc, pose, normalMat, oL0, 0f, wrapV0, lnx, lny, lnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL0, 1f/8f, wrapV0, lnx, lny, lnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iL1, 1f/8f, wrapV1, lnx, lny, lnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, oL1, 0f, wrapV1, lnx, lny, lnz, light, overlay, darkR, darkG, darkB);

            // Right edge
            Vec3 rightN = right.m_82541_();
            float rnx = (float) rightN.f_82479_, rny = (float) rightN.f_82480_, rnz = (float) rightN.f_82481_;
            vertex(vc, pose, normalMat, oR0, 0f, wrapV0, rnx, rny, rnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, oR1, 0f, wrapV1, rnx, rny, rnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR1, 1f/8f, wrapV1, rnx, rny, rnz, light, overlay, darkR, darkG, darkB);
            vertex(vc, pose, normalMat, iR0, 1f/8f, wrapV0, rnx, rny, rnz, light, overlay, darkR, darkG, darkB);
        }
    }

    /** Renders the rotating shaft box at one endpoint of the curve. */
    private void renderShaftRoller(VertexConsumer vc, PoseStack ms, ConveyorBezierConnection curve,
                                    int segmentIdx, int light, int overlay,
                                    CurvedConveyorBlockEntity be, float partialTicks) {
        // The box is centred on the baked sample, not on the endpoint block. Its axis and rotation
        // come from the endpoint block's state and block entity.
        Vec3 p = curve.getBakedPosition(segmentIdx);

        // Figure out which block/BE to use for rotation angle
        BlockPos endpointPos = (segmentIdx == 0) ? curve.getPosA() : curve.getPosB();
        // The state is read at the endpoint position, which can differ from this block entity's
        // own position.
        BlockState state = be.m_58904_().m_8055_(endpointPos);

        KineticBlockEntity endpointBe = be;
        // Uses the endpoint's KineticBlockEntity when there is one. It falls back to this block
        // entity when the endpoint is its own position or holds no KineticBlockEntity, so an angle
        // can always be computed.
        if (!endpointPos.equals(be.m_58899_()) && be.m_58904_().m_7702_(endpointPos) instanceof KineticBlockEntity kbe) {
            endpointBe = kbe;
        }

        // Get shaft axis from blockstate
        Direction.Axis shaftAxis = state.m_61138_(CurvedConveyorBlock.FACING)
            ? state.m_61143_(CurvedConveyorBlock.FACING).m_122427_().m_122434_()
            : Direction.Axis.X;
        // Without FACING in the endpoint state, the shaft defaults to X.
        Vec3 shaftVec = (shaftAxis == Direction.Axis.X) ? AXIS_X : AXIS_Z;
        // The box spans 0.5 each way along the shaft, one block in total, with a square
        // cross-section of 2 * SHAFT_HALF = 1/4.
        float shaftHalfLen = 0.5f;
        Vec3 left = p.m_82546_(shaftVec.m_82490_(shaftHalfLen));
        Vec3 right = p.m_82549_(shaftVec.m_82490_(shaftHalfLen));

        float angleRad = KineticBlockEntityRenderer.getAngleForBe(endpointBe, endpointPos, shaftAxis);
        float cos = (float) Math.cos(angleRad);
        float sin = (float) Math.sin(angleRad);
        // Transform local axes (Y=up, Z=forward) by the angleRad rotation around shaftVec.
        Vec3 rotUp, rotFwd;
        // rotUp and rotFwd are the Y and Z axes (X shaft) or the Y and X axes (Z shaft) turned by
        // angleRad. Their dot product is -sin * cos + sin * cos = 0, so they stay perpendicular.
        // Example: an X shaft at pi/2 gives rotUp (0, 0, 1) and rotFwd (0, -1, 0).
        if (shaftAxis == Direction.Axis.X) {
            rotUp = new Vec3(0, cos, sin);
            rotFwd = new Vec3(0, -sin, cos);
        } else {
            rotUp = new Vec3(-sin, cos, 0);
            rotFwd = new Vec3(cos, sin, 0);
        }
        Vec3 fwd = rotFwd.m_82490_(SHAFT_HALF);
        Vec3 up = rotUp.m_82490_(SHAFT_HALF);

        // 8 corners of the oriented box
        Vec3 ltf = left.m_82546_(fwd).m_82549_(up);
        Vec3 ltb = left.m_82549_(fwd).m_82549_(up);
        Vec3 lbf = left.m_82546_(fwd).m_82546_(up);
        Vec3 lbb = left.m_82549_(fwd).m_82546_(up);
        Vec3 rtf = right.m_82546_(fwd).m_82549_(up);
        Vec3 rtb = right.m_82549_(fwd).m_82549_(up);
        Vec3 rbb = right.m_82549_(fwd).m_82546_(up);
        Vec3 rbf = right.m_82546_(fwd).m_82546_(up);

        Matrix4f pose = ms.m_85850_().m_252922_();
        Matrix3f normalMat = ms.m_85850_().m_252943_();
        // White vertex colour leaves the shaft texture untinted.
        float r = 1f, g = 1f, b = 1f;

        // Side UV
        float su0 = 6f / 16f, su1 = 10f / 16f;
        float sv0 = 0f, sv1 = 1f;
        // End face UV
        float tu0 = 6f / 16f, tu1 = 10f / 16f;
        float tv0 = 6f / 16f, tv1 = 10f / 16f;

        float fnx = (float) rotFwd.f_82479_, fny = (float) rotFwd.f_82480_, fnz = (float) rotFwd.f_82481_;
        float bnx = -fnx, bny = -fny, bnz = -fnz;
        float unx = (float) rotUp.f_82479_, uny = (float) rotUp.f_82480_, unz = (float) rotUp.f_82481_;
        float dnx = -unx, dny = -uny, dnz = -unz;

        // Top face (rotUp direction)
        vertex(vc, pose, normalMat, ltb, su0, sv0, unx, uny, unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtb, su0, sv1, unx, uny, unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtf, su1, sv1, unx, uny, unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, ltf, su1, sv0, unx, uny, unz, light, overlay, r, g, b);
        // Bottom face (-rotUp)
        vertex(vc, pose, normalMat, lbf, su0, sv0, dnx, dny, dnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbf, su0, sv1, dnx, dny, dnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbb, su1, sv1, dnx, dny, dnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbb, su1, sv0, dnx, dny, dnz, light, overlay, r, g, b);
        // Front face (-rotFwd)
        vertex(vc, pose, normalMat, ltf, su0, sv0, bnx, bny, bnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtf, su0, sv1, bnx, bny, bnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbf, su1, sv1, bnx, bny, bnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbf, su1, sv0, bnx, bny, bnz, light, overlay, r, g, b);
        // Back face (rotFwd)
        vertex(vc, pose, normalMat, rtb, su0, sv0, fnx, fny, fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, ltb, su0, sv1, fnx, fny, fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbb, su1, sv1, fnx, fny, fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbb, su1, sv0, fnx, fny, fnz, light, overlay, r, g, b);
        // Left end face (-shaftVec)
        Vec3 leftNorm = shaftVec.m_82490_(-1);
        float llnx = (float) leftNorm.f_82479_, llny = (float) leftNorm.f_82480_, llnz = (float) leftNorm.f_82481_;
        vertex(vc, pose, normalMat, ltf, tu0, tv0, llnx, llny, llnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbf, tu0, tv1, llnx, llny, llnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbb, tu1, tv1, llnx, llny, llnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, ltb, tu1, tv0, llnx, llny, llnz, light, overlay, r, g, b);
        // Right end face (+shaftVec)
        float rrnx = (float) shaftVec.f_82479_, rrny = (float) shaftVec.f_82480_, rrnz = (float) shaftVec.f_82481_;
        vertex(vc, pose, normalMat, rtb, tu0, tv0, rrnx, rrny, rrnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbb, tu0, tv1, rrnx, rrny, rrnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbf, tu1, tv1, rrnx, rrny, rrnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtf, tu1, tv0, rrnx, rrny, rrnz, light, overlay, r, g, b);
    }

    /** Renders a bark sleeve box around one endpoint shaft. */
    private void renderBarkSleeve(VertexConsumer vc, PoseStack ms, ConveyorBezierConnection curve,
                                   int segmentIdx, int light, int overlay,
                                   CurvedConveyorBlockEntity be, float partialTicks) {
        // The sleeve uses the same endpoint lookup, fallback and rotation as renderShaftRoller, so
        // it turns with the shaft it surrounds.
        Vec3 p = curve.getBakedPosition(segmentIdx);

        BlockPos endpointPos = (segmentIdx == 0) ? curve.getPosA() : curve.getPosB();
        BlockState state = be.m_58904_().m_8055_(endpointPos);

        KineticBlockEntity endpointBe = be;
        if (!endpointPos.equals(be.m_58899_()) && be.m_58904_().m_7702_(endpointPos) instanceof KineticBlockEntity kbe) {
            endpointBe = kbe;
        }

        Direction.Axis shaftAxis = state.m_61138_(CurvedConveyorBlock.FACING)
            ? state.m_61143_(CurvedConveyorBlock.FACING).m_122427_().m_122434_()
            : Direction.Axis.X;
        Vec3 shaftVec = (shaftAxis == Direction.Axis.X) ? AXIS_X : AXIS_Z;

        float angleRad = KineticBlockEntityRenderer.getAngleForBe(endpointBe, endpointPos, shaftAxis);
        float cos = (float) Math.cos(angleRad);
        float sin = (float) Math.sin(angleRad);
        Vec3 rotUp, rotFwd;
        if (shaftAxis == Direction.Axis.X) {
            rotUp = new Vec3(0, cos, sin);
            rotFwd = new Vec3(0, -sin, cos);
        } else {
            rotUp = new Vec3(-sin, cos, 0);
            rotFwd = new Vec3(cos, sin, 0);
        }

        // The sleeve is 7/16 along the shaft, 6/16 along rotUp and 5/16 along rotFwd, all centred
        // on the baked sample. Compare the shaft box's 1/4 square section.
        float halfWidth = BARK_HALF_WIDTH;   // along shaft
        float halfHeight = 3.0f / 16.0f;     // along rotUp
        float halfDepth = BARK_HALF_TANGENT; // along rotFwd

        // 8 corners: center at p, extend along shaftVec, rotFwd, rotUp
        Vec3 right = shaftVec.m_82490_(halfWidth);
        Vec3 fwd = rotFwd.m_82490_(halfDepth);
        Vec3 up = rotUp.m_82490_(halfHeight);

        // Name: l/r = left/right along shaft, t/b = top/bottom, f/b = -rotFwd/+rotFwd side
        Vec3 ltf = p.m_82546_(right).m_82546_(fwd).m_82549_(up);
        Vec3 ltb = p.m_82546_(right).m_82549_(fwd).m_82549_(up);
        Vec3 lbf = p.m_82546_(right).m_82546_(fwd).m_82546_(up);
        Vec3 lbb = p.m_82546_(right).m_82549_(fwd).m_82546_(up);
        Vec3 rtf = p.m_82549_(right).m_82546_(fwd).m_82549_(up);
        Vec3 rtb = p.m_82549_(right).m_82549_(fwd).m_82549_(up);
        Vec3 rbf = p.m_82549_(right).m_82546_(fwd).m_82546_(up);
        Vec3 rbb = p.m_82549_(right).m_82549_(fwd).m_82546_(up);

        Matrix4f pose = ms.m_85850_().m_252922_();
        Matrix3f normalMat = ms.m_85850_().m_252943_();
        float r = 1f, g = 1f, b = 1f;

        float fnx = (float) rotFwd.f_82479_, fny = (float) rotFwd.f_82480_, fnz = (float) rotFwd.f_82481_;
        float unx = (float) rotUp.f_82479_, uny = (float) rotUp.f_82480_, unz = (float) rotUp.f_82481_;
        float rnx = (float) shaftVec.f_82479_, rny = (float) shaftVec.f_82480_, rnz = (float) shaftVec.f_82481_;

        // Top (+up)
        vertex(vc, pose, normalMat, ltb, 0, 0, unx, uny, unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtb, 0, 1, unx, uny, unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtf, 1, 1, unx, uny, unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, ltf, 1, 0, unx, uny, unz, light, overlay, r, g, b);
        // Bottom (-up)
        vertex(vc, pose, normalMat, lbf, 0, 0, -unx, -uny, -unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbf, 0, 1, -unx, -uny, -unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbb, 1, 1, -unx, -uny, -unz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbb, 1, 0, -unx, -uny, -unz, light, overlay, r, g, b);
        // Front (-rotFwd)
        vertex(vc, pose, normalMat, ltf, 0, 0, -fnx, -fny, -fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtf, 1, 0, -fnx, -fny, -fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbf, 1, 1, -fnx, -fny, -fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbf, 0, 1, -fnx, -fny, -fnz, light, overlay, r, g, b);
        // Back (+rotFwd)
        vertex(vc, pose, normalMat, rtb, 0, 0, fnx, fny, fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, ltb, 1, 0, fnx, fny, fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbb, 1, 1, fnx, fny, fnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbb, 0, 1, fnx, fny, fnz, light, overlay, r, g, b);
        // Left (-shaftVec)
        vertex(vc, pose, normalMat, ltf, 0, 0, -rnx, -rny, -rnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbf, 0, 1, -rnx, -rny, -rnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, lbb, 1, 1, -rnx, -rny, -rnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, ltb, 1, 0, -rnx, -rny, -rnz, light, overlay, r, g, b);
        // Right (+shaftVec)
        vertex(vc, pose, normalMat, rtb, 0, 0, rnx, rny, rnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbb, 0, 1, rnx, rny, rnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rbf, 1, 1, rnx, rny, rnz, light, overlay, r, g, b);
        vertex(vc, pose, normalMat, rtf, 1, 0, rnx, rny, rnz, light, overlay, r, g, b);
    }

    /**
     * For each item, the position comes from distance-based curve lookups and is then moved
     * sideways and along the normal. One or more stacked copies are then drawn, using a transform
     * chosen by the item's kind.
     */
    private void renderItemsOnBelt(CurvedConveyorBlockEntity be, ConveyorBezierConnection curve,
                                    CurvedConveyorInventory inventory, float partialTicks,
                                    PoseStack ms, MultiBufferSource buffer, int overlay) {
        List<CurvedTransportedItem> items = inventory.getItems();
        if (items.isEmpty()) return;

        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        Vec3 bePos = Vec3.m_82528_(be.m_58899_());

        for (CurvedTransportedItem item : items) {
            // Interpolate distance along curve
            float dist = item.prevCurveDistance + (item.curveDistance - item.prevCurveDistance) * partialTicks;
            float sideOff = item.prevSideOffset + (item.sideOffset - item.prevSideOffset) * partialTicks;

            // Get position at this distance along the curve
            Vec3 pos = curve.getPositionAtDistance(dist);
            Vec3 tangent = curve.getTangentAtDistance(dist).m_82541_();
            Vec3 normal = curve.getNormalAtDistance(dist);
            // Apply side offset perpendicular to belt
            Vec3 right = tangent.m_82537_(normal).m_82541_();
            pos = pos.m_82549_(right.m_82490_(sideOff));
            // Lift items 7/16 along the normal
            pos = pos.m_82549_(normal.m_82490_(BELT_HALF_WIDTH));

            // Light is read at the item's own world point, separate from the belt's cached segment
            // light.
            int itemLight = getLightAt(be, pos);

            boolean isBlock = itemRenderer.m_174264_(item.stack, be.m_58904_(), null, 0).m_7539_();
            // When an item is both upright and a block, the upright branch wins because it is
            // checked first.
            boolean isUpright = BeltHelper.isItemUpright(item.stack);
            int count = item.stack.m_41613_();
            // copies is 0 for a count of zero or less. The loop runs c = 0 through copies
            // inclusive, so at least one copy is always drawn.
            int copies = count <= 0 ? 0 : Mth.m_14173_(count) / 2;

            // Belt Y rotation (same for block and flat items)
            float beltYaw = (float) Math.toDegrees(Math.atan2(tangent.f_82479_, tangent.f_82481_));

            // Seeded with item.angle, so every frame produces the same jitter values for a given
            // angle.
            Random r = new Random(item.angle);

            for (int c = 0; c <= copies; c++) {
                ms.m_85836_();
                // The translation is relative to the block position because renderBeltSurface has
                // already restored the stack before this method runs.
                ms.m_85837_(pos.f_82479_ - bePos.f_82479_,
                            pos.f_82480_ - bePos.f_82480_,
                            pos.f_82481_ - bePos.f_82481_);

                if (isUpright) {
                    // Upright items: billboard facing camera
                    ms.m_85837_(0, c / 64f, -c / 16f);
                    Entity cameraEntity = Minecraft.m_91087_().f_91075_;
                    if (cameraEntity != null) {
                        float camYaw = cameraEntity.m_5675_(partialTicks);
                        ms.m_252781_(Axis.f_252436_.m_252977_(180.0f - camYaw));
                    }
                    ms.m_85841_(.5f, .5f, .5f);
                } else if (isBlock) {
                    // Block items: rotated to follow belt direction
                    float xJitter = (r.nextFloat() * .0625f) * c;
                    float zJitter = (r.nextFloat() * .0625f) * c;
                    ms.m_85837_(xJitter, c / 64f, zJitter);
                    ms.m_252781_(Axis.f_252436_.m_252977_(beltYaw));
                    ms.m_252781_(Axis.f_252436_.m_252977_(item.angle));
                    ms.m_85841_(.5f, .5f, .5f);
                } else {
                    // Flat items: rotated to follow belt direction
                    ms.m_85837_(0, c / 16f, 0);
                    ms.m_252781_(Axis.f_252436_.m_252977_(beltYaw));
                    ms.m_252781_(Axis.f_252436_.m_252977_(item.angle + c * 10));
                    ms.m_252781_(Axis.f_252529_.m_252977_(90f));
                    ms.m_85837_(0, -6.0f / 64f, 0);
                    ms.m_85841_(.5f, .5f, .5f);
                }

                // Every item kind is drawn with the FIXED display context and the item's sampled
                // light. The m_85849_ that follows undoes this copy's transforms before the next
                // copy.
                itemRenderer.m_269128_(item.stack, ItemDisplayContext.FIXED, itemLight, overlay,
                    ms, buffer, be.m_58904_(), 0);

                ms.m_85849_();
            }
        }
    }

    /**
     * Writes one vertex by chaining, in order: position through pose, colour with alpha 1, UV,
     * overlay, light, and normal through the normal matrix. Each face in this class is four
     * consecutive calls.
     */
    private void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                        Vec3 pos, float u, float v, float nx, float ny, float nz,
                        int light, int overlay, float r, float g, float b) {
        vc.m_252986_(pose, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
            .m_85950_(r, g, b, 1.0f)
            .m_7421_(u, v)
            .m_86008_(overlay)
            .m_85969_(light)
            .m_252939_(normal, nx, ny, nz)
            .m_5752_();
    }

    /**
     * Returns 22.5 when the sum of the coordinates off the shaft axis is even, and 0 otherwise.
     * Example: axis X at (3, 4, 5) sums 4 + 5 = 9, giving 0. Java's % keeps the sign, so an odd
     * negative sum gives -1 and also returns 0.
     */
    @SuppressWarnings("unused")
    private static float getRotationOffset(BlockPos pos, BlockState state) {
        Direction.Axis axis = state.m_61138_(CurvedConveyorBlock.FACING)
            ? state.m_61143_(CurvedConveyorBlock.FACING).m_122427_().m_122434_()
            : Direction.Axis.X;
        int x = axis == Direction.Axis.X ? 0 : pos.m_123341_();
        int y = axis == Direction.Axis.Y ? 0 : pos.m_123342_();
        int z = axis == Direction.Axis.Z ? 0 : pos.m_123343_();
        return (x + y + z) % 2 == 0 ? 22.5f : 0f;
    }

    /**
     * Returns the fixed constant when m_58904_ is null. Otherwise it reads block and sky light at
     * the BlockPos built from worldPos and packs the two with LightTexture.m_109885_.
     */
    private int getLightAt(CurvedConveyorBlockEntity be, Vec3 worldPos) {
        if (be.m_58904_() == null) return 15728880; // full brightness
        BlockPos lightPos = BlockPos.m_274446_(worldPos);
        int block = be.m_58904_().m_45517_(LightLayer.BLOCK, lightPos);
        int sky = be.m_58904_().m_45517_(LightLayer.SKY, lightPos);
        return LightTexture.m_109885_(block, sky);
    }

    @Override
    public boolean m_5932_(CurvedConveyorBlockEntity be) {
        return true; // Always render -- internal segments can be outside AABB
    }

    @Override
    public int m_142163_() {
        return 128; // Render up to 128 blocks away
    }
}
