package com.alvivia.createmoreconveyor.content.curvedconveyor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Validation and cost calculation for curved conveyor placement.
 * Stateless utility class — all methods are pure functions of world state + inputs.
 */
public final class CurvedConveyorPlacement {

    // ── Auto-handle factors ──────────────────────────────────────────────────

    private static final double HANDLE_FACTOR_STRAIGHT = 0.33;
    private static final double HANDLE_FACTOR_UTURN = 0.67;

    // ── Constraints ──────────────────────────────────────────────────────────

    public static final int MIN_DISTANCE = 2;
    public static final int MAX_DISTANCE = 64;
    private static final double MAX_SLOPE_ANGLE = 50.0; // degrees
    private static final double MIN_TANGENT_DOT = -0.5; // reject bends sharper than 120° between samples

    // ── Result record ────────────────────────────────────────────────────────

    public record PlacementInfo(
            boolean valid,
            Component errorMessage,
            Vec3 handleA,
            Vec3 handleB,
            int materialCost,
            List<BlockPos> obstructedPositions
    ) {
        public static PlacementInfo invalid(String translationKey) {
            return new PlacementInfo(false,
                    Component.m_237115_("message.createmoreconveyor." + translationKey),
                    Vec3.f_82478_, Vec3.f_82478_, 0, Collections.emptyList());
        }

        public static PlacementInfo invalid(String translationKey, Vec3 handleA, Vec3 handleB,
                                            List<BlockPos> obstructed) {
            return new PlacementInfo(false,
                    Component.m_237115_("message.createmoreconveyor." + translationKey),
                    handleA, handleB, 0, obstructed);
        }

        public static PlacementInfo success(Vec3 handleA, Vec3 handleB, int materialCost) {
            return new PlacementInfo(true, Component.m_237119_(),
                    handleA, handleB, materialCost, Collections.emptyList());
        }

        public boolean hasHandles() {
            // Invalid results from the early checks carry zero handles, so this returns false for
            // them. A result counts as having handles if either handle is non-zero.
            return !handleA.equals(Vec3.f_82478_) || !handleB.equals(Vec3.f_82478_);
        }
    }

    // ── Validation ───────────────────────────────────────────────────────────

    /**
     * Validates a proposed curved conveyor connection between two endpoints.
     *
     * @param level  the level
     * @param posA   first endpoint
     * @param posB   second endpoint
     * @param dirA   direction at A
     * @param dirB   direction at B
     * @return placement info with computed handles, cost, or error
     */
    public static PlacementInfo tryConnect(Level level, BlockPos posA, BlockPos posB,
                                           Vec3 dirA, Vec3 dirB) {

        // 1. Same position
        if (posA.equals(posB)) {
            // This check comes first because the later steps build a direction from A to B, which
            // needs two distinct positions.
            return PlacementInfo.invalid("same_position");
        }

        // 2. Distance checks
        double distance = Math.sqrt(posA.m_123331_(posB));
        // Both bounds are inclusive: a distance of exactly 2 or exactly 64 passes.
        if (distance < MIN_DISTANCE) {
            return PlacementInfo.invalid("too_close");
        }
        if (distance > MAX_DISTANCE) {
            return PlacementInfo.invalid("too_far");
        }

        // 3. Slope check: angle between connection line and horizontal plane
        double dy = Math.abs(posB.m_123342_() - posA.m_123342_());
        double horizontalDist = Math.sqrt(
                (posB.m_123341_() - posA.m_123341_()) * (posB.m_123341_() - posA.m_123341_()) +
                        (posB.m_123343_() - posA.m_123343_()) * (posB.m_123343_() - posA.m_123343_()));
        // Example: horizontal 5 with a rise of 5 is 45° and passes, while a rise of 6 is about
        // 50.2° and fails. Zero horizontal distance with any rise is a vertical run and always
        // fails. Zero rise cannot occur there because equal positions were already rejected.
        if (horizontalDist > 0) {
            double slopeAngle = Math.toDegrees(Math.atan2(dy, horizontalDist));
            if (slopeAngle > MAX_SLOPE_ANGLE) {
                return PlacementInfo.invalid("too_steep");
            }
        } else if (dy > 0) {
            return PlacementInfo.invalid("too_steep");
        }

        // 4. Compute auto-handles (with U-turn logic)
        Vec3 centerA = Vec3.m_82512_(posA);
        Vec3 centerB = Vec3.m_82512_(posB);

        // Connection direction (A → B)
        Vec3 connectDir = centerB.m_82546_(centerA).m_82541_();

        // Orient the handle directions: dirA toward B, dirB toward A
        Vec3 adjustedDirA = dirA;
        if (dirA.m_82526_(connectDir) < 0) {
            // dirA should point toward B; negate to get the correct outgoing direction
            adjustedDirA = dirA.m_82490_(-1);
        }

        Vec3 adjustedDirB = dirB;
        if (dirB.m_82526_(connectDir) > 0) {
            // dirB should point toward A; negate
            adjustedDirB = dirB.m_82490_(-1);
        }

        // Compute how much each adjusted direction deviates from the connect direction.
        // When well-aligned (straight path), use the smaller handle factor;
        // the more perpendicular, the closer the factor gets to the U-turn one.
        double perpA = 1.0 - Math.abs(adjustedDirA.m_82541_().m_82526_(connectDir));
        double perpB = 1.0 - Math.abs(adjustedDirB.m_82541_().m_82526_(connectDir));
        // The smaller deviation wins, so the factor only grows when both ends turn away from the
        // connection line.
        double perpFactor = Math.min(perpA, perpB);

        // Example: at distance 10, both ends perpendicular gives factor 0.67 and length 6.7, while
        // both ends aligned gives 0.33 and length 3.3.
        double handleFactor = HANDLE_FACTOR_STRAIGHT
                + (HANDLE_FACTOR_UTURN - HANDLE_FACTOR_STRAIGHT) * perpFactor;
        // The length is then clamped to [1.5, 0.75 × distance]. Because distance is at least 2,
        // the upper bound is never below 1.5; at distance 2 both bounds are 1.5.
        double handleLength = distance * handleFactor;

        // Clamp to avoid handles that are too small or into the block
        handleLength = Math.max(1.5, Math.min(handleLength, distance * 0.75));

        // Each handle gets a third of half the height difference, upward for A and downward for B.
        // A rise of 6 adds +0.99 to handleA and −0.99 to handleB.
        Vec3 handleA = adjustedDirA.m_82541_().m_82490_(handleLength).m_82520_(0, (posB.m_123342_() - posA.m_123342_()) * 0.5 * 0.33, 0);
        Vec3 handleB = adjustedDirB.m_82541_().m_82490_(handleLength).m_82520_(0, -(posB.m_123342_() - posA.m_123342_()) * 0.5 * 0.33, 0);

        // 5. Tangent continuity check (no sharp angles)
        ConveyorBezierConnection testCurve = new ConveyorBezierConnection(posA, posB, handleA, handleB, null);
        // The sample count scales with distance: 10 blocks gives 20 samples, and anything under 4
        // uses the floor of 8. The same samples drive the self-intersection and obstruction
        // checks.
        int samples = Math.max(8, (int) (distance * 2));
        Vec3 prevTangent = null;
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            Vec3 tangent = testCurve.getTangent(t).m_82541_();
            if (prevTangent != null) {
                double dot = prevTangent.m_82526_(tangent);
                // Consecutive tangents more than 120° apart reject the curve. The handles are
                // still carried in the result.
                if (dot < MIN_TANGENT_DOT) {
                    return PlacementInfo.invalid("curvature_extreme",
                            handleA, handleB, Collections.emptyList());
                }
            }
            prevTangent = tangent;
        }

        // 5b. Self-intersection check — walk the curve and ensure it doesn't
        // loop back through the same segment of blocks (spiral / figure-8)
        {
            Set<BlockPos> visitedBlocks = new HashSet<>();
            BlockPos prevBlock = null;
            for (int i = 0; i <= samples; i++) {
                double t = (double) i / samples;
                Vec3 point = testCurve.getPosition(t);
                BlockPos bp = BlockPos.m_274446_(point);
                // Skip endpoints — they're expected to overlap with A/B
                if (bp.equals(posA) || bp.equals(posB)) { prevBlock = bp; continue; }
                // Only check when we enter a NEW block
                if (!bp.equals(prevBlock)) {
                    // Re-entering any non-endpoint block after leaving it counts as a loop.
                    // Passing over an endpoint sets prevBlock to it, so the next block is always
                    // treated as newly entered.
                    if (!visitedBlocks.add(bp)) {
                        // We've been in this block before → spiral / figure-8
                        return PlacementInfo.invalid("self_intersecting",
                                handleA, handleB, Collections.emptyList());
                    }
                    prevBlock = bp;
                }
            }
        }

        // 6. Block obstruction check
        Set<BlockPos> checkedBlocks = new HashSet<>();
        List<BlockPos> obstructed = new ArrayList<>();
        // This runs over interior samples only. Each block is queried once and reported once, in
        // curve order.
        for (int i = 1; i < samples; i++) { // skip endpoints
            double t = (double) i / samples;
            Vec3 point = testCurve.getPosition(t);
            BlockPos bp = BlockPos.m_274446_(point);

            if (bp.equals(posA) || bp.equals(posB)) continue;
            if (!checkedBlocks.add(bp)) continue;

            BlockState bs = level.m_8055_(bp);
            // Existing phantom blocks never count as obstructions, so a curve may pass through
            // phantom blocks of any curve.
            if (!bs.m_60795_() && !bs.m_247087_() && !(bs.m_60734_() instanceof FakeCurvedConveyorBlock)) {
                obstructed.add(bp);
            }
        }

        if (!obstructed.isEmpty()) {
            return PlacementInfo.invalid("obstructed", handleA, handleB, obstructed);
        }

        // 7. Material cost
        int materialCost = Math.max(1, (int) Math.ceil(testCurve.getLength() / 2.0));

        // The cost is one item per two blocks of curve length, rounded up, with a minimum of 1.
        // For example, a length of 7.3 costs 4.
        return PlacementInfo.success(handleA, handleB, materialCost);
    }

    private CurvedConveyorPlacement() {}
}
