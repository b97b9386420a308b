/*
 * Holds the curved conveyor connections of one endpoint block, keyed by the other endpoint's
 * position. For each curve where this block is controller, it also owns the item inventory. Each
 * server tick it creates or prunes those inventories, ticks them, and syncs to clients when they
 * change or every 60 ticks while items ride; it also pulls dropped items and other entities onto
 * its curves. Belt, funnel and item-handler insertion all go to the first curve's inventory,
 * fetched from the partner when that one is controller. Adding or tearing down a curve places or
 * removes fake blocks along it, updates the partner, and resets kinetic links so rotation crosses
 * the curve with a sign taken from the end tangents.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor;

import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorInventory;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorItemHandler;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorMovementHandler;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedTransportedItem;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.belt.behaviour.DirectBeltInputBehaviour;
import com.simibubi.create.content.kinetics.belt.behaviour.TransportedItemStackHandlerBehaviour;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CurvedConveyorBlockEntity extends KineticBlockEntity {

    /**
     * One entry per partner endpoint; both endpoints of a curve list the same connection, each
     * keyed by the other's position, and the teardown methods edit the partner's map directly to
     * keep the two in step.
     */
    private final Map<BlockPos, ConveyorBezierConnection> curves = new Object2ObjectOpenHashMap<>();

    /**
     * Centre used by applyToAllItemsAtEndpoint when selecting items; while null, this block's own
     * position is used.
     */
    public BlockPos activeProcessingPos;
    public TransportedItemStack activeProcessingTIS;
    public Object activeProcessingItem;

    public CurvedConveyorBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
    }

    public CurvedConveyorBlockEntity(BlockPos pos, BlockState state) {
        this(CmcRegistries.CURVED_CONVEYOR_BE.get(), pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        super.addBehaviours(behaviours);
        behaviours.add(new DirectBeltInputBehaviour(this)
            .allowingBeltFunnels()
            .onlyInsertWhen(this::canInsertFromSide)
            .setInsertionHandler(this::tryInsertingFromSide));

        // Expose items across ALL endpoints with curve-distance-based positioning
        behaviours.add(new TransportedItemStackHandlerBehaviour(this, this::applyToAllItemsAtEndpoint)
            .withStackPlacement(this::getItemPositionAtEndpoint));
    }

    /**
     * Visits every curve, including those whose inventory lives on the partner controller; a curve
     * whose inventory cannot be found yet is skipped, so the processor may see fewer items than
     * are on the belt.
     */
    private void applyToAllItemsAtEndpoint(float maxDistanceFromCenter,
            Function<TransportedItemStack, TransportedItemStackHandlerBehaviour.TransportedResult> func) {
        BlockPos center = activeProcessingPos != null ? activeProcessingPos : m_58899_();
        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
            CurvedConveyorInventory inv = getOrFetchInventory(entry.getKey(), entry.getValue());
            if (inv == null) continue;
            inv.applyProcessorToItems(center, maxDistanceFromCenter, func);
        }
    }

    /**
     * Example: for a block at (2, 64, 5) the returned position is (2.5, 64.875, 5.5).
     */
    private Vec3 getItemPositionAtEndpoint(TransportedItemStack tis) {
        // The stack does not identify which curve it is on, so the block center
        // raised to belt height is used.
        return Vec3.m_82512_(m_58899_())
            .m_82520_(0, 3 / 8d, 0);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        boolean added = super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        if (!curves.isEmpty()) {
            tooltip.add(Component.m_237113_("    ")
                .m_7220_(Component.m_237115_("gui.createmoreconveyor.curved_belt_info")
                    .m_130940_(ChatFormatting.GRAY)));

            float speed = 0;
            int itemCount = 0;
            float length = 0;
            for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
                ConveyorBezierConnection curve = entry.getValue();
                speed = getEffectiveBeltSpeed(curve);
                length = (float) curve.getLength();
                CurvedConveyorInventory inv = getOrFetchInventory(entry.getKey(), curve);
                if (inv != null) itemCount += inv.getItems().size();
            }

            tooltip.add(Component.m_237113_("      ")
                .m_7220_(Component.m_237110_("gui.createmoreconveyor.belt_speed",
                    String.format("%.1f", Math.abs(speed) * 480))
                    .m_130940_(ChatFormatting.AQUA)));
            tooltip.add(Component.m_237113_("      ")
                .m_7220_(Component.m_237110_("gui.createmoreconveyor.belt_length",
                    String.format("%.1f", length))
                    .m_130940_(ChatFormatting.AQUA)));
            if (itemCount > 0) {
                tooltip.add(Component.m_237113_("      ")
                    .m_7220_(Component.m_237110_("gui.createmoreconveyor.belt_items", itemCount)
                        .m_130940_(ChatFormatting.GOLD)));
            }
            return true;
        }
        return added;
    }

    /**
     * The side is ignored; any face accepts input once a curve exists.
     */
    private boolean canInsertFromSide(Direction side) {
        return !curves.isEmpty();
    }

    /**
     * Returns the leftover stack: empty on success, the original stack otherwise. Only the first
     * entry in hash-map order is used, so with several curves the target depends on map order.
     * Items start 0.1 into the curve from this end: at posA that is distance 0.1; at posB on a
     * curve of length 6.0 it is 5.9.
     */
    private ItemStack tryInsertingFromSide(TransportedItemStack transported, Direction side, boolean simulate) {
        if (curves.isEmpty()) return transported.stack;

        Map.Entry<BlockPos, ConveyorBezierConnection> first = curves.entrySet().iterator().next();
        BlockPos otherEnd = first.getKey();
        ConveyorBezierConnection curve = first.getValue();
        boolean weArePosA = m_58899_().equals(curve.getPosA());

        CurvedConveyorInventory inv = getOrFetchInventory(otherEnd, curve);
        if (inv == null) return transported.stack;

        float insertDist = weArePosA ? 0.1f : (float) curve.getLength() - 0.1f;

        // A simulated insert only asks whether the slot is free and changes nothing.
        if (simulate) {
            return inv.canInsertAt(insertDist) ? ItemStack.f_41583_ : transported.stack;
        }

        boolean inserted = inv.insertAt(transported.stack, insertDist, side);
        return inserted ? ItemStack.f_41583_ : transported.stack;
    }

    /**
     * Each curve has one inventory, held by the endpoint for which isController is true. When that
     * is the partner, the partner is looked up in the level and asked for the inventory keyed by
     * this block's position. Null is returned when the partner's block entity is not loaded or has
     * not created the inventory yet.
     */
    private CurvedConveyorInventory getOrFetchInventory(BlockPos otherEnd, ConveyorBezierConnection curve) {
        if (isController(otherEnd)) {
            return inventories.get(otherEnd);
        } else if (f_58857_ != null && f_58857_.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity controller) {
            return controller.getInventory(m_58899_());
        }
        return null;
    }

    /**
     * Filled only for curves this block controls, either by ensureInventories on the server tick
     * or from NBT in read.
     */
    private final Map<BlockPos, CurvedConveyorInventory> inventories = new Object2ObjectOpenHashMap<>();

    /**
     * Fake blocks are placed only when this end is controller, since placeFakeBlocks returns
     * otherwise. Kinetics are detached and flagged for a speed update so the network is rebuilt,
     * and addPropagationLocations then includes the new partner. The six neighbouring kinetic
     * blocks are reset as well.
     */
    public void addConnection(ConveyorBezierConnection connection) {
        BlockPos otherEnd = connection.getOtherEnd(m_58899_());
        curves.put(otherEnd, connection);
        invalidateItemHandler();
        m_6596_();
        placeFakeBlocks(connection);
        syncToClients();
        detachKinetics();
        removeSource();
        updateSpeed = true;
        notifyAdjacentKinetics();
    }

    /**
     * Does nothing for an unknown endpoint. The inventory is not removed here; ensureInventories
     * drops it on the next server tick because its curve is gone. The partner's maps are left
     * untouched.
     */
    public void removeConnection(BlockPos otherEnd) {
        ConveyorBezierConnection removed = curves.remove(otherEnd);
        if (removed != null) {
            invalidateItemHandler();
            removeFakeBlocks(removed);
            m_6596_();
            syncToClients();
            detachKinetics();
            removeSource();
            updateSpeed = true;
        }
    }

    /** Remove ALL connections from this controller, eject items, and clean up the partner. */
    public void removeAllConnections() {
        // Returns at once if a teardown of this block is already running, including one started
        // from the partner, which sets this flag on it.
        if (isBeingDestroyed) return;
        isBeingDestroyed = true;

        // Snapshot the data we need
        Map<BlockPos, ConveyorBezierConnection> savedCurves = new Object2ObjectOpenHashMap<>(curves);
        Map<BlockPos, CurvedConveyorInventory> savedInvs = new Object2ObjectOpenHashMap<>(inventories);

        curves.clear();
        inventories.clear();
        invalidateItemHandler();

        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : savedCurves.entrySet()) {
            BlockPos otherEnd = entry.getKey();
            ConveyorBezierConnection curve = entry.getValue();

            // Eject items and drop conveyor items (server side only)
            if (f_58857_ != null && !f_58857_.m_5776_()) {
                // Eject items from this curve's inventory
                CurvedConveyorInventory inv = savedInvs.get(otherEnd);
                // When the partner was the controller, the saved map has no inventory for this
                // curve, so the partner's inventory is used for ejection.
                if (inv == null && f_58857_.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity other) {
                    inv = other.getInventory(m_58899_());
                }
                // Two conveyor items drop at this block per curve, whichever end held the
                // inventory.
                if (inv != null) ejectAllItems(inv, curve);

                // Drop the conveyor items
                Block.m_49840_(f_58857_, m_58899_(),
                    new ItemStack(CmcRegistries.CURVED_CONVEYOR_ITEM.get(), 2));
            }

            // Clean up the partner controller
            if (f_58857_ != null && f_58857_.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity other) {
                // The partner is flagged before this curve leaves its maps and its block is removed,
                // so its own teardown paths return early instead of running again.
                other.isBeingDestroyed = true;
                // The partner's inventory for this curve is removed without ejection; any items
                // were already ejected above through the lookup.
                other.curves.remove(m_58899_());
                other.inventories.remove(m_58899_());
                other.invalidateItemHandler();
                other.detachKinetics();
                other.removeSource();
                // A partner with curves to other endpoints keeps them and stays in place.
                if (other.curves.isEmpty()) {
                    // The partner is removed only when this was its last curve.
                    f_58857_.m_7471_(otherEnd, false);
                } else {
                    other.isBeingDestroyed = false;
                    other.updateSpeed = true;
                    other.m_6596_();
                    other.syncToClients();
                }
            }

            // The fake blocks go once the partner no longer lists this curve, so their removal
            // does not tear the curve down a second time through the partner.
            removeFakeBlocks(curve);
        }

        // Runs after every curve is gone, so the client update and kinetic reset see an endpoint
        // with no connections.
        m_6596_();
        syncToClients();
        detachKinetics();
        removeSource();
        updateSpeed = true;
        isBeingDestroyed = false;
    }

    /**
     * Breaks one curve and removes each endpoint that has no curves left. The flag is set before
     * the partner is touched, so a teardown that comes back to this block returns early. If this
     * block has no curve to otherEnd, only the map entries are removed and nothing drops.
     */
    public void destroyBeltConnection(BlockPos otherEnd) {
        if (isBeingDestroyed) return;
        isBeingDestroyed = true;

        // Removing the inventory first means it is already gone from this map when the blocks
        // below are removed.
        CurvedConveyorInventory inv = inventories.remove(otherEnd);
        // If this block is not the controller, the items live in the partner's inventory, which
        // is dropped from the partner's maps further down.
        if (inv == null && f_58857_ != null && f_58857_.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity other) {
            inv = other.getInventory(m_58899_());
        }
        // The curve entry is removed before the partner is cleaned up, so the partner sees no path
        // back through this block's map.
        ConveyorBezierConnection curve = curves.remove(otherEnd);
        invalidateItemHandler();

        if (curve != null && f_58857_ != null) {
            if (!f_58857_.m_5776_()) {
                if (inv != null) ejectAllItems(inv, curve);
                // Two conveyor items are dropped at this block for the broken curve, on the server
                // only.
                Block.m_49840_(f_58857_, m_58899_(),
                    new ItemStack(CmcRegistries.CURVED_CONVEYOR_ITEM.get(), 2));
            }

            // Clean up the partner
            BlockPos otherPos = curve.getOtherEnd(m_58899_());
            if (f_58857_.m_7702_(otherPos) instanceof CurvedConveyorBlockEntity other) {
                other.isBeingDestroyed = true;
                other.curves.remove(m_58899_());
                other.inventories.remove(m_58899_());
                other.invalidateItemHandler();
                other.detachKinetics();
                other.removeSource();
                // A partner with curves to other endpoints keeps them and stays in place.
                if (other.curves.isEmpty()) {
                    f_58857_.m_7471_(otherPos, false);
                } else {
                    other.isBeingDestroyed = false;
                    other.updateSpeed = true;
                    other.m_6596_();
                    other.syncToClients();
                }
            }

            // The fake blocks go once the partner no longer lists this curve, so their removal
            // does not tear the curve down a second time through the partner.
            removeFakeBlocks(curve);

            // Destroy this endpoint as well
            detachKinetics();
            removeSource();
            // This endpoint is removed too when this was its last curve, so breaking a lone
            // connection removes both endpoint blocks. Otherwise its other curves stay.
            if (curves.isEmpty()) {
                f_58857_.m_7471_(m_58899_(), false);
            } else {
                updateSpeed = true;
                m_6596_();
                syncToClients();
            }
        }
        // The flag is cleared even when the block was removed above, so a block entity that still
        // exists can be torn down again later.
        isBeingDestroyed = false;
    }

    /**
     * Read-only view; changes must go through the connection methods so fake blocks, caps and
     * kinetics stay in step.
     */
    public Map<BlockPos, ConveyorBezierConnection> getCurves() {
        return Collections.unmodifiableMap(curves);
    }

    public boolean hasConnections() {
        return !curves.isEmpty();
    }

    /**
     * Of two distinct endpoints exactly one compares lower, so each curve has a single controller
     * that owns its inventory, fake blocks and scans. An endpoint equal to this position is never
     * controlled.
     */
    public boolean isController(BlockPos otherEndpoint) {
        return this.m_58899_().compareTo(otherEndpoint) < 0;
    }

    /**
     * Pending inserts are ejected along with items already on the belt. Each non-empty stack
     * spawns as a copy 0.25 above its point on the curve. The inventory itself is not cleared
     * here.
     */
    private void ejectAllItems(CurvedConveyorInventory inv, ConveyorBezierConnection curve) {
        if (f_58857_ == null) return;
        List<CurvedTransportedItem> allItems = new ArrayList<>();
        allItems.addAll(inv.getItems());
        allItems.addAll(inv.getPendingInserts());

        for (CurvedTransportedItem ti : allItems) {
            if (ti.stack.m_41619_()) continue;
            Vec3 pos = curve.getPositionAtDistance(ti.curveDistance);
            ItemEntity entity = new ItemEntity(f_58857_,
                pos.f_82479_, pos.f_82480_ + 0.25, pos.f_82481_,
                ti.stack.m_41777_());
            entity.m_32060_();
            f_58857_.m_7967_(entity);
        }
    }

    public CurvedConveyorInventory getInventory(BlockPos otherEnd) {
        return inventories.get(otherEnd);
    }

    public Map<BlockPos, CurvedConveyorInventory> getInventories() {
        return Collections.unmodifiableMap(inventories);
    }

    /**
     * Entities being carried, filled and read by the movement handler; cleared whenever NBT is
     * read.
     */
    private final Map<Entity, CurvedConveyorMovementHandler.TransportedEntityInfo> passengers = new Object2ObjectOpenHashMap<>();

    public Map<Entity, CurvedConveyorMovementHandler.TransportedEntityInfo> getPassengers() {
        return passengers;
    }

    /**
     * Set on this block or on the partner during teardown so nested teardown calls return early;
     * lazyTick also skips fake-block checks while it is set.
     */
    private boolean isBeingDestroyed = false;

    /**
     * First creates an empty inventory for each controlled curve that lacks one, then drops
     * inventories whose curve is gone or no longer controlled here. The tick calls it only on the
     * server; initializeItemHandler calls it on either side.
     */
    private void ensureInventories() {
        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
            if (isController(entry.getKey())) {
                if (!inventories.containsKey(entry.getKey())) {
                    inventories.put(entry.getKey(), new CurvedConveyorInventory(this, entry.getValue()));
                }
            }
        }
        inventories.keySet().removeIf(k -> !curves.containsKey(k) || !isController(k));
    }

    /**
     * Touches only the six face-adjacent kinetic block entities, not the far endpoint.
     */
    private void notifyAdjacentKinetics() {
        if (f_58857_ == null) return;
        for (Direction d : Direction.values()) {
            BlockPos neighbor = m_58899_().m_121945_(d);
            if (f_58857_.m_7702_(neighbor) instanceof KineticBlockEntity kbe) {
                kbe.detachKinetics();
                kbe.removeSource();
                kbe.updateSpeed = true;
            }
        }
    }

    /**
     * Returns the shaft speed divided by 480, negated when the tangent at this end points against
     * the belt's movement direction. That direction is the shaft axis crossed with up: with the
     * shaft along X it is (1,0,0) × (0,1,0) = (0,0,1). If this end's tangent is (0,0,-1), the dot
     * product is -1, so a shaft speed of 64 gives -0.1333. Near-perpendicular tangents keep the
     * unsigned value.
     */
    public float getEffectiveBeltSpeed(ConveyorBezierConnection curve) {
        float shaftSpeed = getSpeed();
        // A stopped shaft returns exactly 0, which the entity scan uses to skip pushing.
        if (Math.abs(shaftSpeed) < 0.001f) return 0;

        BlockState state = m_58900_();
        if (!state.m_61138_(CurvedConveyorBlock.FACING)) {
            return shaftSpeed / 480.0f; // fallback
        }

        Direction dir = state.m_61143_(CurvedConveyorBlock.FACING);
        Direction.Axis shaftAxis = dir.m_122427_().m_122434_();

        Vec3 axisVec = axisUnitVec(shaftAxis);
        Vec3 beltMoveDir = axisVec.m_82537_(new Vec3(0, 1, 0));
        boolean isPosA = m_58899_().equals(curve.getPosA());
        Vec3 tangent = isPosA ? curve.getTangent(0.0).m_82541_() : curve.getTangent(1.0).m_82541_();
        double dotProduct = beltMoveDir.m_82526_(tangent);

        if (Math.abs(dotProduct) < 0.01) {
            return shaftSpeed / 480.0f;
        }

        float direction = (float) Math.signum(dotProduct);
        return shaftSpeed * direction / 480.0f;
    }

    private int periodicSyncCounter = 0;
    /**
     * Resync period used only while items are present and nothing was marked dirty.
     */
    private static final int PERIODIC_SYNC_INTERVAL = 60; // 3 seconds at 20 TPS

    /**
     * The retry delay counts down on both sides. Inventories are created or pruned on the server
     * only, but ticked on both sides so clients advance items between syncs. All later steps run
     * on the server only.
     */
    @Override
    public void tick() {
        super.tick();
        if (f_58857_ == null) return;
        boolean isClient = f_58857_.m_5776_();

        // Decrement item handler retry delay
        if (itemHandlerRetryDelay > 0) itemHandlerRetryDelay--;

        if (!isClient) {
            ensureInventories();
        }

        // Tick inventories
        boolean hasItems = false;
        for (Map.Entry<BlockPos, CurvedConveyorInventory> entry : inventories.entrySet()) {
            entry.getValue().tick();
            if (!entry.getValue().isEmpty()) hasItems = true;
        }

        if (isClient) return;

        // Sync if any inventory is dirty
        boolean anyDirty = false;
        for (CurvedConveyorInventory inv : inventories.values()) {
            if (inv.isDirty()) {
                anyDirty = true;
                inv.clearDirty();
            }
        }
        // A dirty inventory forces an immediate update and restarts the periodic counter, so quiet
        // belts with items resync only every 60 ticks.
        if (anyDirty) {
            notifyUpdate();
            periodicSyncCounter = 0;
        } else if (hasItems) {
            // Periodic re-sync while items are on the belt
            periodicSyncCounter++;
            if (periodicSyncCounter >= PERIODIC_SYNC_INTERVAL) {
                periodicSyncCounter = 0;
                notifyUpdate();
            }
        } else {
            periodicSyncCounter = 0;
        }

        // Scan for dropped item entities on the curve
        scanForItemEntities();

        // Scan for non-item entities and push them along
        scanForEntities();
        CurvedConveyorMovementHandler.tickPassengers(this);
    }

    /**
     * Only controller curves scan, so one curve is never scanned from both ends. The search box is
     * the curve bounds grown 0.5 horizontally and 1.0 vertically, then narrowed per item by
     * distance to the nearest curve point. An item is taken only if its horizontal offset squared
     * is at most 0.4225 and its vertical offset is between -0.3 and 0.8. Example: offsets 0.5 and
     * 0.4 give 0.41 and the item is taken; 0.5 and 0.45 give 0.4525 and it is left.
     */
    private void scanForItemEntities() {
        if (f_58857_ == null) return;

        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
            BlockPos otherEnd = entry.getKey();
            if (!isController(otherEnd)) continue;

            ConveyorBezierConnection curve = entry.getValue();
            CurvedConveyorInventory inv = inventories.get(otherEnd);
            if (inv == null) continue;

            AABB scanArea = curve.getBounds().m_82377_(0.5, 1.0, 0.5);
            List<ItemEntity> items = f_58857_.m_6443_(ItemEntity.class, scanArea,
                item -> {
                    if (!item.m_6084_() || item.m_32055_().m_41619_() || item.m_32063_()) return false;
                    // Ignore items that are moving upward
                    if (item.m_20184_().f_82480_ > 0) return false;
                    return true;
                }
            );

            for (ItemEntity itemEntity : items) {
                Vec3 itemPos = itemEntity.m_20182_();
                double nearestDist = curve.getNearestDistance(itemPos);
                Vec3 nearestPoint = curve.getPositionAtDistance(nearestDist);
                Vec3 delta = itemPos.m_82546_(nearestPoint);

                double horizontalDistSq = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
                double verticalDist = delta.f_82480_;

                if (horizontalDistSq > 0.65 * 0.65 || verticalDist < -0.3 || verticalDist > 0.8) {
                    continue;
                }

                // A copy of the whole stack is offered; the entity is discarded only if the
                // inventory accepts it, otherwise it stays in the world.
                if (inv.insertAt(itemEntity.m_32055_().m_41777_(), (float) nearestDist)) {
                    itemEntity.m_146870_();
                }
            }
        }
    }

    /**
     * Like the item scan, only controller curves scan, and only while their belt speed is
     * non-zero. The box is grown 1.5 vertically, and entities count within 0.8 horizontally and
     * from 0.1 below to 1.2 above the curve. Each match is handed to the movement handler every
     * tick with its block position, its arc distance and this curve's key.
     */
    private void scanForEntities() {
        if (f_58857_ == null) return;
        
        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
            BlockPos otherEnd = entry.getKey();
            if (!isController(otherEnd)) continue;
            
            ConveyorBezierConnection curve = entry.getValue();
            
            float effectiveSpeed = getEffectiveBeltSpeed(curve);
            if (Math.abs(effectiveSpeed) < 0.001f) continue;
            
            AABB scanArea = curve.getBounds().m_82377_(0.5, 1.5, 0.5);
            List<Entity> nearby = f_58857_.m_6249_((Entity) null, scanArea,
                e -> e.m_6084_() && !(e instanceof ItemEntity) && CurvedConveyorMovementHandler.canBeTransported(e));
            
            for (Entity entity : nearby) {
                Vec3 entityPos = entity.m_20182_();
                double nearestDist = curve.getNearestDistance(entityPos);
                Vec3 nearestPoint = curve.getPositionAtDistance(nearestDist);
                Vec3 delta = entityPos.m_82546_(nearestPoint);
                
                double horizontalDistSq = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
                double verticalDist = delta.f_82480_;
                
                if (horizontalDistSq > 0.8 * 0.8 || verticalDist < -0.1 || verticalDist > 1.2) {
                    continue;
                }
                
                BlockPos entityPosBlock = entity.m_20183_();
                CurvedConveyorMovementHandler.entityEnteredCurvedConveyor(this, entity, entityPosBlock, (float) nearestDist, otherEnd);
            }
        }
    }

    /**
     * Runs only on the server and not during teardown. For each controlled curve it restores fake
     * blocks that went missing.
     */
    @Override
    public void lazyTick() {
        super.lazyTick();
        if (f_58857_ == null || f_58857_.m_5776_()) return;

        if (isBeingDestroyed) return;

        // Verify fake blocks are still present periodically
        for (ConveyorBezierConnection curve : curves.values()) {
            BlockPos otherEnd = curve.getOtherEnd(m_58899_());
            if (isController(otherEnd)) {
                verifyFakeBlocks(curve);
            }
        }
    }

    /**
     * Only the controller places fake blocks, and only in cells that are air or replaceable, so
     * solid blocks along the path are left as they are. Each fake stores the controller, the far
     * endpoint, the arc distance closest to its centre and the curve height above its floor.
     * Example: a curve point at y 65.3 over a fake at y 65 gives local height 0.3.
     */
    private void placeFakeBlocks(ConveyorBezierConnection curve) {
        if (f_58857_ == null || f_58857_.m_5776_()) return;

        BlockPos controllerPos = m_58899_();

        if (!isController(curve.getOtherEnd(m_58899_()))) return;

        List<BlockPos> positions = curve.rasterize();

        for (BlockPos fakePos : positions) {
            if (f_58857_.m_8055_(fakePos).m_60795_() || f_58857_.m_8055_(fakePos).m_247087_()) {
                f_58857_.m_7731_(fakePos, CmcRegistries.FAKE_CURVED_CONVEYOR_BLOCK.get().m_49966_(), 3);
                if (f_58857_.m_7702_(fakePos) instanceof FakeCurvedConveyorBlockEntity fake) {
                    fake.setControllerPos(controllerPos);
                    fake.setOtherEndpoint(curve.getOtherEnd(m_58899_()));
                    double dist = curve.getNearestDistance(Vec3.m_82512_(fakePos));
                    fake.setNearestCurveDistance((float) dist);
                    Vec3 nearestPt = curve.getPositionAtDistance(dist);
                    float localY = (float) (nearestPt.f_82480_ - fakePos.m_123342_());
                    fake.setCurveLocalY(localY);
                    computeSlopeData(fake, curve, dist, fakePos);
                }
            }
        }
    }

    /** Samples the curve height around this fake block and stores the heights at both
     *  sides along the dominant horizontal axis, so the fake can lerp between them. */
    private void computeSlopeData(FakeCurvedConveyorBlockEntity fake, ConveyorBezierConnection curve, double dist, BlockPos fakePos) {
        double curveLength = curve.getLength();

        // The slope runs along whichever horizontal axis the tangent follows most.
        Vec3 tangent = curve.getTangentAtDistance(dist).m_82541_();
        // When |x| equals |z| the slope is taken along X.
        boolean slopeAlongX = Math.abs(tangent.f_82479_) >= Math.abs(tangent.f_82481_);

        // Sample the curve height just before and just after this fake block's center
        Vec3 beforePt = curve.getPositionAtDistance(Math.max(0, dist - 0.5));
        Vec3 afterPt = curve.getPositionAtDistance(Math.min(curveLength, dist + 0.5));

        float yBefore = (float) (beforePt.f_82480_ - fakePos.m_123342_());
        float yAfter = (float) (afterPt.f_82480_ - fakePos.m_123342_());

        // Whether the curve runs towards the positive end of that axis
        boolean runsTowardPositive = slopeAlongX ? (tangent.f_82479_ > 0) : (tangent.f_82481_ > 0);

        // Order the heights from the negative to the positive side of the axis
        float yMin, yMax;
        // Example: if the tangent points toward -X with yBefore 0.2 and yAfter 0.6, the -X side
        // gets 0.6 and the +X side 0.2.
        if (runsTowardPositive) {
            yMin = yBefore;
            yMax = yAfter;
        } else {
            yMin = yAfter;
            yMax = yBefore;
        }

        fake.setSlopeData(yMin, yMax, slopeAlongX);
    }

    /**
     * Skips unloaded chunks and non-fake blocks. A fake is removed only if it is linked to either
     * endpoint or has this block as controller, so fakes of unrelated curves crossing the same
     * cells stay. A fake block without its block entity is removed anyway.
     */
    private void removeFakeBlocks(ConveyorBezierConnection curve) {
        if (f_58857_ == null || f_58857_.m_5776_()) return;

        BlockPos posA = curve.getPosA();
        BlockPos posB = curve.getPosB();

        List<BlockPos> positions = curve.rasterize();

        for (BlockPos fakePos : positions) {
            if (!f_58857_.m_46749_(fakePos)) continue;
            BlockState bs = f_58857_.m_8055_(fakePos);
            if (!(bs.m_60734_() instanceof FakeCurvedConveyorBlock)) continue;

            if (f_58857_.m_7702_(fakePos) instanceof FakeCurvedConveyorBlockEntity fake) {
                BlockPos ctrl = fake.getControllerPos();
                BlockPos other = fake.getOtherEndpoint();
                if (posA.equals(ctrl) || posA.equals(other)
                    || posB.equals(ctrl) || posB.equals(other)
                    || m_58899_().equals(ctrl)) {
                    f_58857_.m_7471_(fakePos, false);
                }
            } else {
                f_58857_.m_7471_(fakePos, false);
            }
        }
    }

    /**
     * Repeats the placement of placeFakeBlocks for cells that are air or replaceable, but skips
     * unloaded chunks and cells already holding a fake. It has no client check of its own and
     * relies on lazyTick running it only on the server.
     */
    private void verifyFakeBlocks(ConveyorBezierConnection curve) {
        if (f_58857_ == null) return;

        BlockPos controllerPos = m_58899_();
        List<BlockPos> positions = curve.rasterize();

        for (BlockPos fakePos : positions) {
            if (!f_58857_.m_46749_(fakePos)) continue;
            BlockState bs = f_58857_.m_8055_(fakePos);

            if (!(bs.m_60734_() instanceof FakeCurvedConveyorBlock) &&
                (bs.m_60795_() || bs.m_247087_())) {
                f_58857_.m_7731_(fakePos, CmcRegistries.FAKE_CURVED_CONVEYOR_BLOCK.get().m_49966_(), 3);
                if (f_58857_.m_7702_(fakePos) instanceof FakeCurvedConveyorBlockEntity fake) {
                    fake.setControllerPos(controllerPos);
                    fake.setOtherEndpoint(curve.getOtherEnd(m_58899_()));
                    double dist = curve.getNearestDistance(Vec3.m_82512_(fakePos));
                    fake.setNearestCurveDistance((float) dist);
                    Vec3 nearestPt = curve.getPositionAtDistance(dist);
                    float localY = (float) (nearestPt.f_82480_ - fakePos.m_123342_());
                    fake.setCurveLocalY(localY);
                    computeSlopeData(fake, curve, dist, fakePos);
                }
            }
        }
    }

    /**
     * Each curve partner is added as a kinetic neighbour, so rotation travels along curves as well
     * as through adjacent blocks.
     */
    @Override
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours) {
        for (BlockPos otherEnd : curves.keySet()) {
            neighbours.add(otherEnd);
        }
        return super.addPropagationLocations(block, state, neighbours);
    }

    /**
     * Only a partner joined by a curve gets the tangent-based ratio; any other target falls back
     * to normal propagation.
     */
    @Override
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo, BlockPos diff, boolean connectedViaAxes, boolean connectedViaCogs) {
        if (target instanceof CurvedConveyorBlockEntity other) {
            ConveyorBezierConnection curve = curves.get(other.m_58899_());
            if (curve != null) {
                return computePropagationRatio(curve, stateFrom, stateTo);
            }
        }
        return super.propagateRotationTo(target, stateFrom, stateTo, diff, connectedViaAxes, connectedViaCogs);
    }

    /**
     * Returns +1 or -1. Each side's sign is the y part of its shaft axis crossed with the tangent
     * at its own end. The ratio is the product of the two signs: for example +0.9 here and -0.7
     * there give -1, so the partner turns the other way. It returns 1 when either state lacks
     * FACING or either sign is below 0.01.
     */
    private float computePropagationRatio(ConveyorBezierConnection curve, BlockState stateFrom, BlockState stateTo) {
        if (!stateFrom.m_61138_(CurvedConveyorBlock.FACING) || !stateTo.m_61138_(CurvedConveyorBlock.FACING)) {
            return 1;
        }

        boolean weArePosA = m_58899_().equals(curve.getPosA());
        Vec3 ourTangent = weArePosA ? curve.getTangent(0.0).m_82541_() : curve.getTangent(1.0).m_82541_();
        Vec3 theirTangent = weArePosA ? curve.getTangent(1.0).m_82541_() : curve.getTangent(0.0).m_82541_();

        Direction.Axis ourAxis = stateFrom.m_61143_(CurvedConveyorBlock.FACING).m_122427_().m_122434_();
        Direction.Axis theirAxis = stateTo.m_61143_(CurvedConveyorBlock.FACING).m_122427_().m_122434_();

        Vec3 ourAxisVec = axisUnitVec(ourAxis);
        Vec3 theirAxisVec = axisUnitVec(theirAxis);

        double ourSign = ourAxisVec.m_82537_(ourTangent).f_82480_;
        double theirSign = theirAxisVec.m_82537_(theirTangent).f_82480_;

        if (Math.abs(ourSign) < 0.01 || Math.abs(theirSign) < 0.01) {
            return 1;
        }

        return (float) (Math.signum(ourSign) * Math.signum(theirSign));
    }

    /**
     * Unit vector along the positive end of the given axis.
     */
    private static Vec3 axisUnitVec(Direction.Axis axis) {
        return switch (axis) {
            case X -> new Vec3(1, 0, 0);
            case Y -> new Vec3(0, 1, 0);
            case Z -> new Vec3(0, 0, 1);
        };
    }

    /**
     * Cached handler, rebuilt on demand. After a failed build, the delay blocks new attempts for
     * 40 ticks and is counted down in tick.
     */
    private LazyOptional<IItemHandler> itemHandlerCap = LazyOptional.empty();
    private int itemHandlerRetryDelay = 0;

    /**
     * The side is ignored. With no curves, or while a failed build is waiting out its delay, the
     * parent's capability is returned.
     */
    @Override
    public <T> @NotNull LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER && !curves.isEmpty()) {
            if (!itemHandlerCap.isPresent() && itemHandlerRetryDelay <= 0) {
                initializeItemHandler();
                if (!itemHandlerCap.isPresent()) {
                    itemHandlerRetryDelay = 40;
                }
            }
            if (itemHandlerCap.isPresent()) {
                return itemHandlerCap.cast();
            }
        }
        return super.getCapability(cap, side);
    }

    /**
     * Uses the same first curve as side insertion. It fails quietly when the partner controller is
     * not loaded or has no inventory yet; getCapability then starts the retry delay.
     */
    private void initializeItemHandler() {
        if (f_58857_ == null || curves.isEmpty()) return;

        Map.Entry<BlockPos, ConveyorBezierConnection> first = curves.entrySet().iterator().next();
        BlockPos otherEnd = first.getKey();
        ConveyorBezierConnection curve = first.getValue();
        boolean weArePosA = m_58899_().equals(curve.getPosA());

        CurvedConveyorInventory inv;
        if (isController(otherEnd)) {
            ensureInventories();
            inv = inventories.get(otherEnd);
        } else if (f_58857_.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity controller) {
            inv = controller.getInventory(m_58899_());
        } else {
            return;
        }

        if (inv == null) return;

        // weArePosA tells the handler which end of the curve this block sits on.
        itemHandlerCap = LazyOptional.of(() -> new CurvedConveyorItemHandler(inv, weArePosA));
    }

    /**
     * The delay is reset so the next capability query rebuilds at once for the new curve set.
     */
    private void invalidateItemHandler() {
        itemHandlerCap.invalidate();
        itemHandlerCap = LazyOptional.empty();
        itemHandlerRetryDelay = 0;
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandlerCap.invalidate();
    }

    /**
     * The box is widened to cover every curve's bounds, not just this block.
     */
    @Override
    public AABB getRenderBoundingBox() {
        if (curves.isEmpty()) return super.getRenderBoundingBox();
        
        AABB combined = super.getRenderBoundingBox();
        for (ConveyorBezierConnection curve : curves.values()) {
            combined = combined.m_82367_(curve.getBounds());
        }
        return combined;
    }

    /**
     * Server only; sends a block update with flag 3 so clients receive the new update tag.
     */
    private void syncToClients() {
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
        }
    }

    /**
     * Uses the full write with clientPacket false, so curves and controller inventories reach the
     * client on the initial chunk send.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        write(tag, false);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        super.handleUpdateTag(tag);
        read(tag, false);
    }

    /**
     * Each curve is written as its own tag. Only the controller adds the Inventory entry, so the
     * partner's save holds the curve without items.
     */
    @Override
    protected void write(CompoundTag tag, boolean clientPacket) {
        super.write(tag, clientPacket);
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : curves.entrySet()) {
            CompoundTag ctag = entry.getValue().write();
            if (isController(entry.getKey())) {
                CurvedConveyorInventory inv = inventories.get(entry.getKey());
                if (inv != null) ctag.m_128365_("Inventory", inv.write());
            }
            list.add(ctag);
        }
        tag.m_128365_("Curves", list);
    }

    /**
     * All maps are rebuilt from scratch, and passengers are dropped. Tag types 9 and 10 are the
     * NBT list and compound ids. An inventory is restored only for controlled curves with a saved
     * Inventory; any other controlled curve gets an empty one from ensureInventories on the next
     * server tick.
     */
    @Override
    protected void read(CompoundTag tag, boolean clientPacket) {
        super.read(tag, clientPacket);
        curves.clear();
        inventories.clear();
        passengers.clear();
        if (tag.m_128425_("Curves", 9)) {
            ListTag list = tag.m_128437_("Curves", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag ctag = list.m_128728_(i);
                ConveyorBezierConnection curve = ConveyorBezierConnection.read(ctag);
                BlockPos otherEnd = curve.getOtherEnd(m_58899_());
                curves.put(otherEnd, curve);
                if (isController(otherEnd) && ctag.m_128425_("Inventory", 10)) {
                    CurvedConveyorInventory inv = new CurvedConveyorInventory(this, curve);
                    inv.read(ctag.m_128469_("Inventory"));
                    inventories.put(otherEnd, inv);
                }
            }
        }
    }
}
