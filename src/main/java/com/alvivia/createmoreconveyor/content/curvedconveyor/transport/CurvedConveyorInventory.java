package com.alvivia.createmoreconveyor.content.curvedconveyor.transport;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.FakeCurvedConveyorBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.BeltProcessingBehaviour;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.funnel.AbstractFunnelBlock;
import com.simibubi.create.content.logistics.funnel.BeltFunnelBlock;
import com.simibubi.create.content.logistics.funnel.FunnelBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;
import com.simibubi.create.foundation.item.ItemHelper;
import com.simibubi.create.foundation.utility.ServerSpeedProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages items on a curved conveyor connection.
 * Handles processing behaviours, funnels, position-based insertion/extraction.
 *
 * Uses distance-based movement along the Bézier curve centerline,
 * with a side-offset for item rendering.
 */
public class CurvedConveyorInventory {

    private static final Logger LOGGER = LoggerFactory.getLogger("CMC-BeltProcessing");

    // Minimum gap kept between consecutive items along the curve
    private static final float ITEM_SPACING = 1f;

    /**
     * What the downstream position is in front of the item.
     * Resolved at most once per tick and shared by all items that reach the end.
     */
    private enum Ending {
        UNRESOLVED(0f),
        EJECT(0f),
        INSERT(0.25f),
        BLOCKED(0.45f);

        /**
         * Distance short of the endpoint, along the curve, at which items are held. EJECT uses 0,
         * so items reach the very end before being thrown out. UNRESOLVED is a per-tick sentinel
         * and is never used as a limit.
         */
        final float margin;

        Ending(float margin) {
            this.margin = margin;
        }
    }

    private final CurvedConveyorBlockEntity controller;

    private final ConveyorBezierConnection curve;

    private final List<CurvedTransportedItem> items = new ArrayList<>();
    /**
     * Processors call applyProcessorToItems from inside handleBeltProcessing, while tick() is
     * still iterating items. Their changes are queued in these two lists so items is never
     * modified mid-iteration. The queues are merged at the start of the next server tick.
     */
    private final List<CurvedTransportedItem> toInsert = new ArrayList<>();
    private final List<CurvedTransportedItem> toRemove = new ArrayList<>();

    private boolean needsSort = true;
    private boolean lastForward = true; // Track movement direction for re-sorting

    private boolean dirty = false;

    public CurvedConveyorInventory(CurvedConveyorBlockEntity controller, ConveyorBezierConnection curve) {
        this.controller = controller;
        this.curve = curve;
    }

    public List<CurvedTransportedItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    public List<CurvedTransportedItem> getPendingInserts() {
        return Collections.unmodifiableList(toInsert);
    }

    public boolean isDirty() {
        return dirty;
    }

    public void clearDirty() {
        dirty = false;
    }

    // ==================== TICK ====================

    /**
     * Tick all items on this connection.
     * Called from the controller block entity.
     */
    public void tick() {
        Level level = controller.m_58904_();
        if (level == null) return;

        boolean isClient = level.m_5776_();

        // 1. Merge pending inserts into active list (server only)
        if (!isClient && (!toInsert.isEmpty() || !toRemove.isEmpty())) {
            for (CurvedTransportedItem item : toInsert) {
                items.add(item);
            }
            toInsert.clear();
            items.removeAll(toRemove);
            toRemove.clear();
            // Merged items are appended at the end, so the order must be rebuilt before spacing
            // checks.
            needsSort = true;
            dirty = true;
        }

        // 2. Get effective belt speed (client uses ServerSpeedProvider for real-time)
        float speed = controller.getEffectiveBeltSpeed(curve);
        if (isClient) {
            // Scaling by the server speed ratio keeps client-side movement in step with the server
            // tick rate.
            speed *= ServerSpeedProvider.get();
        }

        if (Math.abs(speed) < 0.001f) {
            // Even when stopped, changes merged above are still reported to the controller.
            if (!isClient && dirty) controller.m_6596_();
            return; // Belt is stopped
        }

        boolean forward = speed > 0;
        float curveLength = (float) curve.getLength();

        // Reverse items list only when direction actually changes
        if (forward != lastForward) {
            Collections.reverse(items);
            lastForward = forward;
        }

        // Sort by curveDistance: furthest ahead processed first (only when needed)
        if (needsSort) {
            if (forward) {
                // Positive: highest curveDistance first (closest to end)
                items.sort((a, b) -> Float.compare(b.curveDistance, a.curveDistance));
            } else {
                // Negative: lowest curveDistance first (closest to start)
                items.sort((a, b) -> Float.compare(a.curveDistance, b.curveDistance));
            }
            needsSort = false;
        }

        // Track state for spacing and endings
        Ending ending = Ending.UNRESOLVED;
        // After sorting, each item's predecessor in the list is the item directly ahead of it in
        // the direction of travel. Every path that keeps an item sets prev, so stationary items
        // still hold back the items behind them.
        Iterator<CurvedTransportedItem> iter = items.iterator();
        CurvedTransportedItem prev = null;

        // 3. Move each item
        while (iter.hasNext()) {
            CurvedTransportedItem item = iter.next();

            // Save previous position for smooth rendering interpolation
            item.prevCurveDistance = item.curveDistance;
            item.prevSideOffset = item.sideOffset;

            if (item.stack.m_41619_()) {
                iter.remove();
                dirty = true;
                continue;
            }

            // Client: items locked by processing are controlled by server — skip movement
            if (isClient && item.locked) {
                prev = item;
                continue;
            }

            // Items locked externally: release the lock and skip movement this tick
            if (item.lockedExternally) {
                item.lockedExternally = false;
                prev = item;
                continue;
            }

            // Server: handle belt processing
            if (!isClient) {
                // Processing replaces the stack object rather than editing it in place, so the
                // change is detected by identity.
                ItemStack stackBefore = item.stack;
                if (handleBeltProcessing(item)) {
                    iter.remove();
                    dirty = true;
                    continue;
                }
                if (stackBefore != item.stack) {
                    dirty = true;
                }
                // HOLD: item is locked for processing — skip movement this tick
                if (item.locked) {
                    prev = item;
                    continue;
                }
            }

            // Compute movement
            float movement = speed;
            // Check item spacing against the item ahead
            boolean blocked = false;
            // Spacing example, moving forward: prev at 5.0, this item at 3.5, speed 0.8. The gap
            // is 1.5, so movement becomes min(0.8, 0.5) = 0.5 and the item stops exactly 1 block
            // behind. A gap of 1 or less freezes the item for this tick.
            if (prev != null) {
                float gap = Math.abs(prev.curveDistance - item.curveDistance);
                if (gap <= ITEM_SPACING) {
                    blocked = true;
                } else if (forward) {
                    movement = Math.min(movement, gap - ITEM_SPACING);
                } else {
                    movement = Math.max(movement, -(gap - ITEM_SPACING));
                }
            }

            // Clamp at specific positions depending on belt insertion conditions
            float limitedMovement = movement;
            // The ending is looked up only when an item is within one tick's movement plus 1 block
            // of the end. It is then reused by every later item this tick. Example: length 10,
            // INSERT ending, item at 9.5, speed 0.3. diffToEnd is 0.5 < 1.3, endLimit is 9.75, and
            // movement is clamped to 0.25. An item already past the limit gets a negative value
            // and is pulled back to it.
            float diffToEnd = forward ? curveLength - item.curveDistance : item.curveDistance;
            if (diffToEnd < Math.abs(movement) + 1.0f) {
                if (ending == Ending.UNRESOLVED) {
                    ending = resolveEnding(forward);
                }
                float endLimit = forward ? curveLength - ending.margin : ending.margin;
                limitedMovement = forward ? Math.min(limitedMovement, endLimit - item.curveDistance) : Math.max(limitedMovement, endLimit - item.curveDistance);
            }

            // Check for funnels on the section the item is about to move into
            float nextOffset = item.curveDistance + limitedMovement;
            if (!isClient && checkForFunnels(item, nextOffset, forward)) {
                if (item.stack.m_41619_()) {
                    iter.remove();
                    dirty = true;
                    continue;
                }
                prev = item;
                continue;
            }

            // Blocked items skip movement only after the funnel check, so a funnel can still pull
            // from an item waiting in a queue.
            if (blocked) {
                prev = item;
                continue;
            }

            // Apply movement
            item.curveDistance += limitedMovement;

            // Smoothly push item towards middle
            float targetOffset = item.getTargetSideOffset();
            float diffToMiddle = targetOffset - item.sideOffset;
            if (Math.abs(diffToMiddle) > 0.001f) {
                // Centering moves up to 6 times the distance travelled, capped at the remaining
                // offset. Example: movement 0.05 shifts sideOffset by at most 0.3. Items that do
                // not move stay off-centre.
                float centering = Math.min(Math.abs(limitedMovement) * 6f, Math.abs(diffToMiddle));
                item.sideOffset += Math.signum(diffToMiddle) * centering;
            }

            // Exact comparison is intended. Spacing has already reduced movement, so only the end
            // clamp makes these differ. A difference therefore means the item has reached the
            // ending.
            boolean fullSpeed = limitedMovement == movement;
            if (!fullSpeed && !isClient) {
                // Item has reached an ending
                boolean atStart = !forward;
                if (ending == Ending.INSERT) {
                    DirectBeltInputBehaviour input = getInputBehaviour(atStart);
                    if (input != null) {
                        Direction ejectDir = getEjectionDirection(atStart);
                        if (input.canInsertFromSide(ejectDir)) {
                            TransportedItemStack transported = new TransportedItemStack(item.stack);
                            ItemStack remainder = input.handleInsertion(transported, ejectDir, false);
                            // Nothing was accepted
                            if (ItemStack.m_41728_(remainder, item.stack)) {
                                prev = item;
                                continue;
                            }
                            // Keep the remainder on the conveyor
                            item.stack = remainder;
                            dirty = true;
                            if (remainder.m_41619_()) {
                                iter.remove();
                                continue;
                            }
                        }
                    }
                    // The item also waits here if the input behaviour has disappeared since it was
                    // resolved, or if the input refuses this side.
                    prev = item;
                    continue;
                }
                else if (ending == Ending.BLOCKED) {
                    prev = item;
                    continue;
                }
                else {
                    if (!isClient) {
                        ejectItem(item, atStart);
                        iter.remove();
                        dirty = true;
                        continue;
                    }
                    prev = item;
                    continue;
                }
            }

            // Clamp to valid range
            if (isClient) {
                item.curveDistance = Math.max(0, Math.min(curveLength, item.curveDistance));
            }

            prev = item;
        }

        if (!isClient && dirty) {
            controller.m_6596_();
        }
    }

    // ==================== CONNECTION DETECTION ====================

    /**
     * Resolve what happens at the end/beginning of the connection.
     * Returns the state once item reaches ending
     */
    private Ending resolveEnding(boolean forward) {
        Level level = controller.m_58904_();
        if (level == null) return Ending.EJECT;

        boolean atStart = !forward;
        Direction ejectDir = getEjectionDirection(atStart);
        BlockPos endpointPos = atStart ? curve.getPosA() : curve.getPosB();
        BlockPos targetPos = endpointPos.m_121945_(ejectDir);

        // Block accepting direct belt input
        DirectBeltInputBehaviour input =
                BlockEntityBehaviour.get(level, targetPos, DirectBeltInputBehaviour.TYPE);
        if (input != null) {
            return Ending.INSERT;
        }

        // A solid face towards the conveyor blocks the item
        BlockState targetState = level.m_8055_(targetPos);
        Direction facingBelt = ejectDir.m_122424_();
        if (Block.m_49918_(targetState.m_60812_(level, targetPos), facingBelt)) {
            return Ending.BLOCKED;
        }

        return Ending.EJECT;
    }

    // ==================== ENDPOINT / EJECTION ====================

    /**
     * Get the DirectBeltInputBehaviour on the target block at the given endpoint.
     *
     * @param atStart true for start (posA), false for end (posB)
     * @return The input behaviour, or null if no compatible target
     */
    private DirectBeltInputBehaviour getInputBehaviour(boolean atStart) {
        Level level = controller.m_58904_();
        if (level == null) return null;

        Direction ejectDir = getEjectionDirection(atStart);
        BlockPos endpointPos = atStart ? curve.getPosA() : curve.getPosB();
        BlockPos targetPos = endpointPos.m_121945_(ejectDir);
        return BlockEntityBehaviour.get(level, targetPos, DirectBeltInputBehaviour.TYPE);
    }

    // ==================== FUNNEL CHECKS ====================

    private boolean checkForFunnels(CurvedTransportedItem item, float nextOffset, boolean forward) {
        // This method checks both sections of the transition
        Level level = controller.m_58904_();
        if (level == null) return false;

        // 1. Clamp the next distance to the curve
        float clampedNext = Math.max(0, Math.min((float)curve.getLength(), nextOffset));

        // 2. World positions at current and next distance
        Vec3 currentWorldPos = curve.getPositionAtDistance(item.curveDistance);
        Vec3 nextWorldPos = curve.getPositionAtDistance(clampedNext);

        BlockPos currentBlock = BlockPos.m_274446_(currentWorldPos);
        BlockPos nextBlock = BlockPos.m_274446_(nextWorldPos);

        // 3. Direction calculation
        // getTangentAtDistance points A->B. If not forward, we face B->A (negative).
        Vec3 tangent = curve.getTangentAtDistance(item.curveDistance).m_82541_();
        Vec3 dir = forward ? tangent : tangent.m_82490_(-1.0);
        Direction movementFacing = Direction.m_122372_((float)dir.f_82479_, 0, (float)dir.f_82481_);

        // 4. Check Current Block
        if (tryFunnelExtraction(item, currentBlock, movementFacing)) return true;

        // 5. Check Next Block (only if we actually crossed a boundary)
        if (!currentBlock.equals(nextBlock)) {
            if (tryFunnelExtraction(item, nextBlock, movementFacing)) return true;
        }

        return false;
    }

    /**
     * Attempts to extract the item into a belt funnel positioned above the given block.
     * Handles powered funnels, filters and extraction amount.
     * Returns true when the funnel faces against the movement direction and blocks the item.
     */
    private boolean tryFunnelExtraction(CurvedTransportedItem item, BlockPos belowFunnel, Direction movementFacing) {
        Level level = controller.m_58904_();
        if (level == null) return false;

        BlockPos abovePos = belowFunnel.m_7494_();
        BlockState aboveState = level.m_8055_(abovePos);

        if (!(aboveState.m_60734_() instanceof BeltFunnelBlock)) return false;

        // Funnel pushing items onto this belt — don't intercept
        BeltFunnelBlock.Shape shape = aboveState.m_61143_(BeltFunnelBlock.SHAPE);
        if (shape == BeltFunnelBlock.Shape.PUSHING) return false;

        Direction funnelFacing = AbstractFunnelBlock.getFunnelFacing(aboveState);
        if (funnelFacing == null) return false;

        // Funnel pointing in movement direction is ignored
        if (funnelFacing == movementFacing) return false;

        // Funnel pointing against movement direction: blocks + optionally extracts
        boolean blocking = funnelFacing == movementFacing.m_122424_();

        BlockEntity funnelBE = level.m_7702_(abovePos);
        if (!(funnelBE instanceof FunnelBlockEntity funnel)) return blocking;

        // POWERED only blocks, never extracts
        if (aboveState.m_61143_(AbstractFunnelBlock.POWERED)) return blocking;

        // Filter check
        FilteringBehaviour filtering = BlockEntityBehaviour.get(funnelBE, FilteringBehaviour.TYPE);
        if (filtering != null && !filtering.test(item.stack)) return blocking;

        // Amount/mode checks
        int amountToExtract = funnel.getAmountToExtract();
        ItemHelper.ExtractionCountMode mode = funnel.getModeToExtract();

        // Extraction works on a copy; the item's stack shrinks only by what was really inserted.
        ItemStack toExtract = item.stack.m_41777_();
        // Example with amount 16: in EXACTLY mode a stack of 10 is left alone. Otherwise a stack
        // of 40 offers 16 and a stack of 10 offers 10.
        if (mode == ItemHelper.ExtractionCountMode.EXACTLY) {
            if (toExtract.m_41613_() < amountToExtract) return blocking;
            toExtract.m_41764_(amountToExtract);
        } else {
            toExtract.m_41764_(Math.min(toExtract.m_41613_(), amountToExtract));
        }

        // Try to insert into adjacent inventory
        InvManipulationBehaviour invManip = BlockEntityBehaviour.get(funnelBE, InvManipulationBehaviour.TYPE);
        if (invManip == null) {
            invManip = BlockEntityBehaviour.get(funnelBE, InvManipulationBehaviour.INSERT);
        }
        if (invManip == null) return blocking;

        // Simulate first
        ItemStack simRemainder = invManip.simulate().insert(toExtract);
        // If the simulation accepts nothing, there is no real insert and no flap.
        if (ItemStack.m_41728_(simRemainder, toExtract)) return blocking;

        // Actually insert
        ItemStack remainder = invManip.insert(toExtract);
        int extracted = toExtract.m_41613_() - remainder.m_41613_();
        if (extracted > 0) {
            item.stack.m_41774_(extracted);
            funnel.flap(true);
            dirty = true;
        }

        if (blocking) item.curveDistance = item.prevCurveDistance;
        return blocking;
    }

    // ==================== BELT PROCESSING ====================

    /**
     * Handle belt processor behaviours (press, deploy, etc.) for a single item.
     * Returns true if the item should be removed from the connection.
     */
    private boolean handleBeltProcessing(CurvedTransportedItem item) {
        Level level = controller.m_58904_();
        if (level == null) return false;

        Vec3 worldPos = curve.getPositionAtDistance(item.curveDistance);
        BlockPos itemBlockPos = BlockPos.m_274561_(worldPos.f_82479_, worldPos.f_82480_, worldPos.f_82481_);

        // Check for processor two blocks above (e.g. mechanical press)
        BeltProcessingBehaviour processor = BlockEntityBehaviour.get(level, itemBlockPos.m_6630_(2), BeltProcessingBehaviour.TYPE);
        boolean processorAt2 = processor != null;
        // Fall back to the block directly above (e.g. deployer, basin, saw)
        if (processor == null) {
            processor = BlockEntityBehaviour.get(level, itemBlockPos.m_7494_(), BeltProcessingBehaviour.TYPE);
        }
        if (processor == null) {
            // Without a processor in reach, a leftover lock would hold the item forever, so it is
            // cleared.
            if (item.locked) {
                item.locked = false;
                item.processingTime = 0;
            }
            return false;
        }
        LOGGER.debug("[PRESS] Found processor at {} (at2={}), item at {} worldPos={}", processorAt2 ? itemBlockPos.m_6630_(2) : itemBlockPos.m_7494_(), processorAt2, itemBlockPos, worldPos);

        // Check blocked
        if (processorAt2 && BeltProcessingBehaviour.isBlocked(level, itemBlockPos)) {
            LOGGER.debug("[PRESS] BLOCKED at {}.above() — collision shape found", itemBlockPos);
            return false;
        }

        // Find transport handler — at itemBlockPos or at the controller position
        TransportedItemStackHandlerBehaviour handler = BlockEntityBehaviour.get(
                level, itemBlockPos, TransportedItemStackHandlerBehaviour.TYPE);
        if (handler == null) {
            handler = BlockEntityBehaviour.get(level, controller.m_58899_(), TransportedItemStackHandlerBehaviour.TYPE);
            LOGGER.debug("[PRESS] Handler not at {}, fallback to controller {} -> {}",
                    itemBlockPos, controller.m_58899_(), handler != null ? "FOUND" : "NULL");
        } else {
            LOGGER.debug("[PRESS] Handler found at itemBlockPos {}", itemBlockPos);
        }
        if (handler == null) return false;


        // Processors work on a TransportedItemStack built from the item. Time, stack and lock
        // state are copied back afterwards.
        TransportedItemStack tis = new TransportedItemStack(item.stack);
        tis.processingTime = item.processingTime;
        tis.locked = item.locked;

        // These fields are set only for the duration of the processor callback. They let
        // applyProcessorToItems reuse the same TransportedItemStack the processor is working on.
        // The finally block clears them even if the callback throws.
        controller.activeProcessingPos = itemBlockPos;
        controller.activeProcessingTIS = tis;
        controller.activeProcessingItem = item;
        try {
            if (item.locked) {
                // CASE A: Item held by processor (e.g., press mid-processing)
                BeltProcessingBehaviour.ProcessingResult result = processor.handleHeldItem(tis, handler);
                LOGGER.debug("[PRESS] CASE A (held): result={}, item={}", result, item.stack);

                // Copy the processed state back to the item
                item.processingTime = tis.processingTime;
                item.stack = tis.stack;

                if (result == BeltProcessingBehaviour.ProcessingResult.REMOVE) {
                    return true;
                } else if (result == BeltProcessingBehaviour.ProcessingResult.HOLD) {
                    return false; // Stay locked, process next tick
                } else {
                    // Any result other than REMOVE or HOLD releases the item so it moves again
                    // this tick.
                    item.locked = false;
                    controller.notifyUpdate();
                    return false;
                }
            } else {
                // CASE C: Item first reaches the processor
                BeltProcessingBehaviour.ProcessingResult result = processor.handleReceivedItem(tis, handler);
                LOGGER.debug("[PRESS] CASE C (received): result={}, item={}, locked-after={}",
                        result, item.stack, item.locked);

                // Copy the processed state back to the item
                item.processingTime = tis.processingTime;
                item.stack = tis.stack;

                if (result == BeltProcessingBehaviour.ProcessingResult.REMOVE) {
                    return true;
                } else if (result == BeltProcessingBehaviour.ProcessingResult.HOLD) {
                    // Snap to the curve distance nearest to the block entity at this position
                    float speed = controller.getEffectiveBeltSpeed(curve);
                    // Example: nearest distance 4.2 at positive speed snaps to 4.2 + 1/512, just
                    // past the point in the direction of travel. The snap happens only when a
                    // FakeCurvedConveyorBlockEntity occupies the item's block.
                    float epsilon = speed >= 0 ? 1 / 512f : -1 / 512f;
                    BlockEntity fakeBe = level.m_7702_(itemBlockPos);
                    if (fakeBe instanceof FakeCurvedConveyorBlockEntity fake) {
                        item.curveDistance = fake.getNearestCurveDistance() + epsilon;
                        LOGGER.debug("[PRESS] Snapped to curveDistance={}", item.curveDistance);
                    }

                    item.locked = true;
                    controller.notifyUpdate();
                }
                return false;
            }
        } finally {
            controller.activeProcessingPos = null;
            controller.activeProcessingTIS = null;
            controller.activeProcessingItem = null;
        }
    }

    /**
     * Horizontal direction pointing out of the connection at the given endpoint.
     */
    private Direction getEjectionDirection(boolean atStart) {
        // The tangent is sampled at 5% and 95% of the length rather than exactly at the endpoints.
        // Y is zeroed, so the result is always horizontal.
        double t = atStart ? 0.05 : 0.95;
        Vec3 tangent = curve.getTangentAtDistance((float)(t * curve.getLength())).m_82541_();
        Vec3 dir = atStart ? tangent.m_82490_(-1.0) : tangent;
        return Direction.m_122372_((float) dir.f_82479_, 0, (float) dir.f_82481_);
    }

    /**
     * Eject an item from the curve endpoint as an item entity.
     */
    private void ejectItem(CurvedTransportedItem item, boolean atStart) {
        Level level = controller.m_58904_();
        if (level == null) return;

        BlockPos endpointBlock = atStart ? curve.getPosA() : curve.getPosB();
        Vec3 ejectPos = Vec3.m_82512_(endpointBlock);
        Direction ejectCardinal = getEjectionDirection(atStart);
        Vec3 ejectDir = Vec3.m_82528_(ejectCardinal.m_122436_());

        // At least 1/8 block per tick, so items still clear the endpoint on a slow belt. They are
        // thrown slightly upward from 0.375 above the block centre.
        float movementSpeed = Math.max(Math.abs(controller.getEffectiveBeltSpeed(curve)), 1f / 8);
        Vec3 ejectMotion = ejectDir.m_82490_(movementSpeed).m_82520_(0, 1f / 8, 0);
        ejectPos = ejectPos.m_82520_(0, 0.375, 0);

        ItemEntity entity = new ItemEntity(level, ejectPos.f_82479_, ejectPos.f_82480_, ejectPos.f_82481_, item.stack);
        entity.m_20256_(ejectMotion);
        entity.m_32060_();
        entity.f_19864_ = true;
        level.m_7967_(entity);
    }

    // ==================== INSERTION ====================

    /**
     * Insert an item at the given curve distance.
     *
     * @param stack    The item to insert
     * @param distance Distance along curve (0 to curve.getLength())
     * @param from     Direction the item is being inserted from (UP = end cap, else side)
     * @return true if accepted
     */
    public boolean insertAt(ItemStack stack, float distance, Direction from) {
        if (stack.m_41619_()) return false;

        // Reject insertion too close to an existing item, or a repeat from the same side
        for (CurvedTransportedItem existing : items) {
            // Items closer than ITEM_SPACING can still be inserted; tick() then holds the trailing
            // one until the gap exceeds 1 block. A repeat from the same side is refused while an
            // item inserted at that spot is still within 1 block of it.
            float dist = Math.abs(existing.curveDistance - distance);
            if (dist < 0.1f) return false;
            // Recently-inserted item from the same side still nearby
            if (dist < 1f && Math.abs(existing.insertedAt - distance) < 1f && existing.insertedFrom == from) {
                return false;
            }
        }

        // Also check pending inserts
        for (CurvedTransportedItem pending : toInsert) {
            if (Math.abs(pending.curveDistance - distance) < 1f) {
                return false;
            }
        }

        // The stack is copied, so later changes to the caller's stack do not affect the conveyor.
        CurvedTransportedItem item = new CurvedTransportedItem(stack.m_41777_(), distance);
        item.insertedAt = distance;
        item.insertedFrom = from != null ? from : Direction.UP;
        // The item is queued and joins the moving list on the next server tick; isEmpty already
        // counts it.
        toInsert.add(item);
        return true;
    }

    /**
     * Insert an item at the given curve distance (defaults to UP = end cap).
     *
     * @param stack    The item to insert
     * @param distance Distance along curve (0 to curve.getLength())
     * @return true if accepted
     */
    public boolean insertAt(ItemStack stack, float distance) {
        return insertAt(stack, distance, Direction.UP);
    }

    /**
     * Insert an item at the start of the connection.
     */
    public boolean insertAtStart(ItemStack stack) {
        return insertAt(stack, 0.1f);
    }

    /**
     * Insert an item at the end of the connection.
     */
    public boolean insertAtEnd(ItemStack stack) {
        return insertAt(stack, (float) curve.getLength() - 0.1f);
    }

    // ==================== MANUAL PROCESSING INTEGRATION ====================

    /**
     * Apply a processing function to items near a processor block.
     */
    public void applyProcessorToItems(
            BlockPos endpointPos,
            float maxDistFromCenter,
            Function<TransportedItemStack, TransportedItemStackHandlerBehaviour.TransportedResult> func
    ) {
        boolean changed = false;
        float speed = controller.getEffectiveBeltSpeed(curve);
        boolean movementPositive = speed >= 0f;

        for (CurvedTransportedItem item : items) {
            // Items already queued for removal this tick are not processed a second time.
            if (toRemove.contains(item)) continue;

            // Snapshot before func can change the stack; it decides whether anything happened.
            ItemStack stackBefore = item.stack.m_41777_();

            // Position check
            Vec3 itemWorldPos = curve.getPositionAtDistance(item.curveDistance);
            Vec3 endpointCenter = Vec3.m_82512_(endpointPos);
            double hDist = Math.sqrt(
                    (itemWorldPos.f_82479_ - endpointCenter.f_82479_) * (itemWorldPos.f_82479_ - endpointCenter.f_82479_) +
                    (itemWorldPos.f_82481_ - endpointCenter.f_82481_) * (itemWorldPos.f_82481_ - endpointCenter.f_82481_)
            );
            // A radius of 0 or less disables the check. Only horizontal distance is compared.
            if (hDist > maxDistFromCenter && maxDistFromCenter > 0) continue;

            // Reuse active TIS if processor is currently running on this item
            TransportedItemStack tis;
            // When the processor is running on this item, it receives the very object it is
            // already mutating rather than a fresh copy, so its edits are not lost.
            if (controller.activeProcessingTIS != null && controller.activeProcessingItem == item) {
                tis = controller.activeProcessingTIS;
            } else {
                tis = new TransportedItemStack(item.stack.m_41777_());
                tis.processingTime = item.processingTime;
                tis.locked = item.locked;
            }
            TransportedItemStackHandlerBehaviour.TransportedResult result = func.apply(tis);

            if (result == null || result.doesNothing() || result.didntChangeFrom(stackBefore)) continue;

            changed = true;
            // The original is removed and its outputs are queued. Both take effect at the next
            // server merge.
            toRemove.add(item);

            float centerDist = item.curveDistance;
            if (result.hasHeldOutput()) {
                TransportedItemStack held = result.getHeldOutput();
                // Offset slightly behind the centre, against the movement direction
                float epsilon = movementPositive ? -(1f / 512f) : (1f / 512f);
                CurvedTransportedItem heldItem = new CurvedTransportedItem(held.stack, centerDist + epsilon);
                heldItem.locked = held.locked;
                heldItem.processingTime = held.processingTime;
                toInsert.add(heldItem);
            }
            for (TransportedItemStack output : result.getOutputs()) {
                CurvedTransportedItem outputItem = new CurvedTransportedItem(output.stack, centerDist);
                outputItem.locked = output.locked;
                outputItem.processingTime = output.processingTime;
                toInsert.add(outputItem);
            }
        }

        if (changed) {
            controller.notifyUpdate();
        }
    }

    // ==================== SERIALIZATION ====================

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (CurvedTransportedItem item : items) {
            // Saved data reflects queued changes: pending removals are left out and pending
            // inserts are included.
            if (toRemove.contains(item)) continue;
            list.add(item.write());
        }
        for (CurvedTransportedItem item : toInsert) {
            list.add(item.write());
        }
        tag.m_128365_("Items", list);
        return tag;
    }

    public void read(CompoundTag tag) {
        // 9 = list tag, 10 = compound tag
        if (!tag.m_128425_("Items", 9)) {
            items.clear();
            return;
        }
        ListTag list = tag.m_128437_("Items", 10);
        List<CurvedTransportedItem> incoming = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            incoming.add(CurvedTransportedItem.read(list.m_128728_(i)));
        }

        // Clientside fuzzy matching to prevent teleporting from batch desynchronization
        Level level = controller.m_58904_();
        // Each incoming item is matched to the closest client item with a matching stack within 2
        // blocks. Example: client 3.2, server 3.5 keeps 3.2. Client 3.0, server 4.0 jumps to 4.0
        // but renders from 3.0.
        if (level != null && level.m_5776_()) {
            List<CurvedTransportedItem> oldItems = new ArrayList<>(items);
            for (CurvedTransportedItem inc : incoming) {
                CurvedTransportedItem best = null;
                float bestDist = 2f;
                for (CurvedTransportedItem old : oldItems) {
                    if (ItemStack.m_150942_(old.stack, inc.stack)) {
                        float d = Math.abs(old.curveDistance - inc.curveDistance);
                        if (d < bestDist) {
                            bestDist = d;
                            best = old;
                        }
                    }
                }
                if (best != null) {
                    // Keep the client position when the drift is small, for smooth rendering
                    float serverDist = inc.curveDistance;
                    float clientDist = best.curveDistance;
                    float drift = Math.abs(serverDist - clientDist);
                    if (drift < 0.5f) {
                        inc.curveDistance = clientDist;
                        inc.prevCurveDistance = best.prevCurveDistance;
                    } else {
                        inc.prevCurveDistance = clientDist;
                    }
                    inc.sideOffset = best.sideOffset;
                    inc.prevSideOffset = best.prevSideOffset;
                    // Each old item can be matched only once, so two identical incoming stacks
                    // never share one client position.
                    oldItems.remove(best); // Consume to avoid duplicates
                }
            }
        }

        // The server list replaces everything, so queues are dropped and order must be rebuilt.
        items.clear();
        items.addAll(incoming);

        toInsert.clear();
        toRemove.clear();
        needsSort = true;
    }

    /**
     * Check if this connection has any items.
     */
    public boolean isEmpty() {
        return items.isEmpty() && toInsert.isEmpty();
    }

    /**
     * Check if there is space to insert at the start of the connection.
     */
    public boolean canInsertAtStart() {
        return canInsertAt(0.1f);
    }

    /**
     * Check if there is space to insert at the end of the connection.
     */
    public boolean canInsertAtEnd() {
        return canInsertAt((float) curve.getLength() - 0.1f);
    }

    /**
     * Check if there is space to insert at the given curve distance.
     * Items within 1 block that were inserted near the same position also block insertion.
     */
    public boolean canInsertAt(float distance) {
        // Unlike insertAt, the insertion side is not compared here, so any nearby item inserted
        // close to this spot refuses.
        for (CurvedTransportedItem existing : items) {
            float dist = Math.abs(existing.curveDistance - distance);
            if (dist < 0.1f) return false;
            // Item still nearby
            if (dist < 1f) {
                // If the item was inserted from the same position, prevent re-insertion duplicates
                if (Math.abs(existing.insertedAt - distance) < 1f) return false;
            }
        }
        // Also check the insert buffer to prevent multiple insertions in the same tick
        for (CurvedTransportedItem pending : toInsert) {
            // Pending items count too, so two inserts in the same tick cannot land on one spot.
            if (Math.abs(pending.curveDistance - distance) < 1f) return false;
        }
        return true;
    }

    // ==================== UTILITY ====================

    public CurvedTransportedItem getNearestItem(boolean atStart) {
        float targetPos = atStart ? 0f : (float) curve.getLength();
        CurvedTransportedItem nearest = null;
        float nearestDist = Float.MAX_VALUE;

        // Only active items are searched; queued inserts and removals are not considered.
        for (CurvedTransportedItem item : items) {
            float dist = Math.abs(item.curveDistance - targetPos);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = item;
            }
        }

        return nearest;
    }

    /**
     * Extract from the item nearest to the given side.
     */
    public ItemStack extractNearest(boolean atStart, int amount, boolean simulate) {
        CurvedTransportedItem nearest = getNearestItem(atStart);
        if (nearest == null) {
            return ItemStack.f_41583_;
        }

        // Example: asking for 64 from a stack of 10 returns 10. Simulation splits a copy, leaving
        // the item untouched.
        amount = Math.min(amount, nearest.stack.m_41613_());

        ItemStack extracted = simulate
                ? nearest.stack.m_41777_().m_41620_(amount)
                : nearest.stack.m_41620_(amount);

        if (!simulate && !extracted.m_41619_()) {
            if (nearest.stack.m_41619_()) {
                items.remove(nearest);
            }
            dirty = true;
        }

        return extracted;
    }

    /**
     * Extract from the nearest item within {@code range} blocks of the given distance.
     */
    public ItemStack extractNearestTo(float distance, float range, int amount, boolean simulate) {
        CurvedTransportedItem nearest = null;
        float nearestDist = Float.MAX_VALUE;

        for (CurvedTransportedItem item : items) {
            float d = Math.abs(item.curveDistance - distance);
            // The range is exclusive: an item exactly range away is not found.
            if (d < range && d < nearestDist) {
                nearestDist = d;
                nearest = item;
            }
        }

        if (nearest == null) return ItemStack.f_41583_;

        amount = Math.min(amount, nearest.stack.m_41613_());
        ItemStack extracted = simulate
                ? nearest.stack.m_41777_().m_41620_(amount)
                : nearest.stack.m_41620_(amount);

        if (!simulate && !extracted.m_41619_()) {
            if (nearest.stack.m_41619_()) {
                items.remove(nearest);
            }
            dirty = true;
        }

        return extracted;
    }

    /**
     * Get the nearest item within {@code range} blocks of the given distance.
     */
    public CurvedTransportedItem getNearestItemTo(float distance, float range) {
        CurvedTransportedItem nearest = null;
        float nearestDist = Float.MAX_VALUE;

        for (CurvedTransportedItem item : items) {
            float d = Math.abs(item.curveDistance - distance);
            if (d < range && d < nearestDist) {
                nearestDist = d;
                nearest = item;
            }
        }

        return nearest;
    }
}
