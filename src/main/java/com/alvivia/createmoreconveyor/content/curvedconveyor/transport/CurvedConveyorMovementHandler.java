package com.alvivia.createmoreconveyor.content.curvedconveyor.transport;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.simibubi.create.content.equipment.armor.DivingBootsItem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Handles entity transportation on curved conveyors.
 * Entities walk and move along the curve similar to straight conveyors.
 */
public class CurvedConveyorMovementHandler {

    /**
     * Maximum distance from belt center line before we refuse to transport the entity.
     */
    private static final double MAX_CENTER_DISTANCE = 0.75;

    /**
     * Offset along the curve normal to keep entities above the belt surface.
     */
    private static final float SURFACE_OFFSET = 0.3125f;

    /**
     * Added to non-negative vertical movement to cancel out vanilla gravity (0.08 per tick).
     */
    private static final double GRAVITY = 0.08;

    /**
     * Information about an entity being transported on a curved conveyor.
     */
    public static class TransportedEntityInfo {
        public BlockPos lastCollidedPos;      // What belt the entity last touched
        public float curveDistance;
        public BlockPos otherEndpoint;        // The other end of the curve this entity came from
        private int ticksSinceCollision;

        public TransportedEntityInfo(BlockPos pos, float curveDistance, BlockPos otherEndpoint) {
            this.lastCollidedPos = pos;
            this.curveDistance = curveDistance;
            this.otherEndpoint = otherEndpoint;
            this.ticksSinceCollision = 0;
        }

        /**
         * Keeps otherEndpoint, so an entity stays on the curve it first entered through until its
         * entry is dropped.
         */
        public void refresh(BlockPos pos, float curveDistance) {
            this.lastCollidedPos = pos;
            this.curveDistance = curveDistance;
            this.ticksSinceCollision = 0;
        }

        public int getTicksSinceCollision() {
            return ticksSinceCollision;
        }

        public void tick() {
            this.ticksSinceCollision++;
        }
    }

    /**
     * Checks if an entity can be transported by curved conveyors.
     */
    public static boolean canBeTransported(Entity entity) {
        if (!entity.m_6084_()) {
            return false;
        }

        // Item entities are never transported
        if (entity instanceof ItemEntity) {
            return false;
        }

        // Don't transport sneaking or flying players
        if (entity instanceof Player player) {
            if (player.m_6144_()) {
                return false;
            }
            if (player.m_150110_().f_35935_) {
                return false;
            }
        }

        // Don't transport entities with diving boots
        if (DivingBootsItem.isWornBy(entity)) {
            return false;
        }

        return true;
    }

    /**
     * Called when an entity collides with a curved conveyor belt.
     *
     * @param controller    The curved conveyor block entity
     * @param entity        The entity being transported
     * @param collisionPos  The belt block position where collision occurred
     * @param curveDistance The distance along the curve where the entity is
     * @param otherEndpoint The other end of the curve (used to determine travel direction)
     */
    public static void entityEnteredCurvedConveyor(CurvedConveyorBlockEntity controller, Entity entity,
                                                    BlockPos collisionPos, float curveDistance, BlockPos otherEndpoint) {
        if (!canBeTransported(entity)) {
            return;
        }

        // Passenger bookkeeping happens only with a level attached and m_5776_() false, the same
        // gate tickPassengers uses.
        if (controller.m_58904_() == null || controller.m_58904_().m_5776_()) {
            return;
        }

        var passengers = controller.getPassengers();

        if (passengers.containsKey(entity)) {
            CurvedConveyorMovementHandler.TransportedEntityInfo info = passengers.get(entity);
            info.refresh(collisionPos, curveDistance);
        } else {
            passengers.put(entity, new CurvedConveyorMovementHandler.TransportedEntityInfo(collisionPos, curveDistance, otherEndpoint));
        }
    }

    /**
     * Tick all passengers and apply transportation.
     */
    public static void tickPassengers(CurvedConveyorBlockEntity controller) {
        if (controller.m_58904_() == null || controller.m_58904_().m_5776_()) {
            return;
        }

        var passengers = controller.getPassengers();
        if (passengers.isEmpty()) {
            return;
        }

        // Removal goes through the iterator so entries can be dropped mid-loop without a
        // ConcurrentModificationException.
        var iter = passengers.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            Entity entity = entry.getKey();
            CurvedConveyorMovementHandler.TransportedEntityInfo info = entry.getValue();

            info.tick();

            // Remove if hasn't collided recently
            if (info.getTicksSinceCollision() > 3) {
                // refresh resets the counter to 0 and tick runs before this check, so an entity is
                // dropped on the fourth tick without a collision.
                iter.remove();
                continue;
            }

            // Check if entity is still transportable
            if (!canBeTransported(entity)) {
                iter.remove();
                continue;
            }

            // Get the curve this entity is on (from stored otherEndpoint)
            var curve = controller.getCurves().get(info.otherEndpoint);

            if (curve == null) {
                iter.remove();
                continue;
            }

            // Get the effective belt speed for this curve
            float effectiveSpeed = controller.getEffectiveBeltSpeed(curve);

            // Skip if speed is zero (belt is off)
            if (Math.abs(effectiveSpeed) < 0.001f) {
                // The entry is kept, so its timer keeps counting while the belt is stopped, and it
                // ages out unless collisions refresh it.
                continue;
            }

            transportEntity(entity, info, curve, effectiveSpeed);
        }
    }

    /**
     * Finds the distance along the curve nearest to a position by checking the baked
     * segments around the last known distance. Falls back to a full search when the best
     * segment lies on the edge of the searched range.
     */
    private static double getNearestDistanceLocal(ConveyorBezierConnection curve, Vec3 worldPos, float lastDist) {
        int segments = curve.getSegmentCount();
        double curveLength = curve.getLength();
        // Maps the last distance to a baked index. For example, lastDist 2.5 on a length-10 curve
        // with 40 segments gives 10, so indices 0..20 are scanned.
        int hintSeg = (int) (lastDist / curveLength * segments);
        // Clamped to 0..segments inclusive, matching the loop bound i <= hi.
        hintSeg = Math.max(0, Math.min(hintSeg, segments));
        int searchRadius = 10;
        int lo = Math.max(0, hintSeg - searchRadius);
        int hi = Math.min(segments, hintSeg + searchRadius);
        double bestDist = Double.MAX_VALUE;
        int bestSeg = hintSeg;
        for (int i = lo; i <= hi; i++) {
            double d = curve.getBakedPosition(i).m_82557_(worldPos);
            if (d < bestDist) {
                bestDist = d;
                bestSeg = i;
            }
        }
        // A best index on the window edge may hide a closer one outside it, so the full search
        // runs. This also happens when the window is cut off at either curve end.
        if (bestSeg != lo && bestSeg != hi) {
            return (double) bestSeg / segments * curveLength;
        }
        return curve.getNearestDistance(worldPos);
    }

    /**
     * Transport an entity along the curve.
     */
    private static void transportEntity(Entity entity, CurvedConveyorMovementHandler.TransportedEntityInfo info,
                                        ConveyorBezierConnection curve, float effectiveSpeed) {
        float curveLength = (float) curve.getLength();

        // Get entity's nearest distance on the curve
        double nearestDist = getNearestDistanceLocal(curve, entity.m_20182_(), info.curveDistance);

        // Check if entity is at curve endpoint and trying to go past it
        // If so, let it continue in vanilla mode instead
        if (effectiveSpeed > 0 && nearestDist >= curveLength - 0.3) {
            // Entity at end of curve moving forward - let it fly off
            return;
        }
        // As with the forward case, within 0.3 of the end it is heading for nothing is set and the
        // entity keeps its own motion. curveDistance is not updated either.
        if (effectiveSpeed < 0 && nearestDist <= 0.3) {
            // Entity at start of curve moving backward - let it fly off
            return;
        }

        // Calculate movement step based on belt speed
        double newDist = nearestDist + effectiveSpeed;
        // Keeps the target 0.1 inside each end. For example, length 5, nearest 4.6 and speed 0.5
        // give 5.1, which is clamped to 4.9.
        newDist = Math.max(0.1, Math.min(curveLength - 0.1, newDist));

        // Get world position and orientation at the new distance (on the curve)
        Vec3 curvePos = curve.getPositionAtDistance(newDist);
        Vec3 normal = curve.getNormalAtDistance(newDist);
        Vec3 tangent = curve.getTangentAtDistance(newDist).m_82541_();

        // Calculate lateral direction
        Vec3 right = tangent.m_82537_(normal).m_82541_();

        // Position on curve surface (offset along the normal)
        Vec3 surfacePos = curvePos.m_82549_(normal.m_82490_(SURFACE_OFFSET));

        // Find entity's perpendicular offset from curve centerline
        Vec3 toEntity = entity.m_20182_().m_82546_(surfacePos);
        // Signed sideways offset along right. Its sign tells which side of the centre line the
        // entity is on.
        double perpDist = toEntity.m_82526_(right);

        // Don't transport if way off to the side
        if (Math.abs(perpDist) > MAX_CENTER_DISTANCE) {
            // Too far sideways: the entity is left alone this tick, but its entry stays.
            return;
        }

        // Gradually pull entity toward center line
        if (Math.abs(perpDist) > 0.02) {
            // Pulls at most 0.15 per tick: an offset of 0.5 becomes 0.35, while 0.1 goes straight
            // to 0. Anything within 0.02 snaps to 0.
            double centering = Math.min(0.15, Math.abs(perpDist));
            perpDist -= Math.signum(perpDist) * centering;
        } else {
            perpDist = 0;
        }

        // Set final position on curve
        Vec3 targetPos = surfacePos.m_82549_(right.m_82490_(perpDist));
        entity.m_6034_(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);

        // Set velocity - counteract friction and skip gravity for smooth movement
        Vec3 movement = tangent.m_82490_(effectiveSpeed);
        if (entity instanceof LivingEntity) {
            Level level = entity.m_9236_();
            BlockPos blockPos = entity.m_20097_();
            float blockFriction = level.m_8055_(blockPos).getFriction(level, blockPos, entity);
            // Horizontal velocity is divided by friction times 0.91 to offset the damping applied
            // by vanilla movement. For example, friction 0.6 gives 0.546, so a speed of 0.1
            // becomes about 0.183.
            float frictionFactor = blockFriction * 0.91f;
            // Guards against dividing by a near-zero factor.
            if (frictionFactor > 0.001f) {
                movement = new Vec3(
                        movement.f_82479_ / frictionFactor,
                        movement.f_82480_,
                        movement.f_82481_ / frictionFactor
                );
            }
        }
        // Gravity is cancelled only for level or upward motion. Downward tangents still get
        // vanilla gravity on top.
        if (movement.f_82480_ >= 0) {
            movement = movement.m_82520_(0, GRAVITY, 0);
        }
        entity.m_20256_(movement);
        entity.f_19789_ = 0;
        entity.m_6853_(true);
        entity.f_19864_ = true;

        // Update tracking
        info.curveDistance = (float) newDist;
    }
}
