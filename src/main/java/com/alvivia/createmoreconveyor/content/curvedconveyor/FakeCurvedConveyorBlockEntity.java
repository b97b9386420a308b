package com.alvivia.createmoreconveyor.content.curvedconveyor;

import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorInventory;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorSegmentItemHandler;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block along a curved conveyor that holds no belt state of its own. Shape, tooltip and item
 * handling all go through the controller's curve to otherEndpoint.
 */
public class FakeCurvedConveyorBlockEntity extends BlockEntity implements IHaveGoggleInformation {

    @Nullable
    private BlockPos controllerPos;

    @Nullable
    private BlockPos otherEndpoint;

    /**
     * Arc distance along the controller's curve nearest this block. It centres the shape window
     * and is handed to the segment item handler.
     */
    private float nearestCurveDistance;

    // The Y position of the center of this belt segment relative to this block's
    // position (0.0 = block bottom, 1.0 = block top).
    // Defaults to 0.5 (center of block) until the controller sets it.
    private float curveLocalY = 0.5f;

    // Spatial slope data so regenerated fakes can reconstruct the slope shape.
    private float yAtMinSide = 0.5f;
    private float yAtMaxSide = 0.5f;
    private boolean slopeAlongX = true;

    // Multiple samples along the belt segment for an accurate staircase shape.
    private static final int SHAPE_SAMPLES = 8;
    /**
     * Shapes are built from curve points within this arc distance of nearestCurveDistance. At
     * distance 3.0 the samples run from 2.15 to 3.85.
     */
    private static final float SHAPE_SAMPLE_RADIUS = 0.85f;
    private static final double OUTLINE_HALF_WIDTH = 0.4375;   // 7/16 for precise selection
    private static final double COLLISION_HALF_WIDTH = 0.5;    // full block width
    private static final double BELT_THICKNESS = 0.3125;       // 5/16
    private static final double BELT_BOTTOM_OFFSET = 0.1875;   // 3/16 from curve Y

    // Cached shapes - invalidated when slope data changes.
    private transient VoxelShape cachedOutlineShape;
    private transient VoxelShape cachedCollisionShape;

    public FakeCurvedConveyorBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    public FakeCurvedConveyorBlockEntity(final BlockPos pos, final BlockState state) {
        this(CmcRegistries.FAKE_CURVED_CONVEYOR_BE.get(), pos, state);
    }

    @Nullable
    public BlockPos getControllerPos() {
        return this.controllerPos;
    }

    public void setControllerPos(@Nullable final BlockPos pos) {
        this.controllerPos = pos;
        this.m_6596_();
    }

    @Nullable
    public BlockPos getOtherEndpoint() {
        return this.otherEndpoint;
    }

    public void setOtherEndpoint(@Nullable final BlockPos pos) {
        this.otherEndpoint = pos;
        this.m_6596_();
    }

    // -------------------------------------------------------------------------
    // Curve distance
    // -------------------------------------------------------------------------

    public float getNearestCurveDistance() {
        return this.nearestCurveDistance;
    }

    public void setNearestCurveDistance(final float distance) {
        this.nearestCurveDistance = distance;
        this.invalidateShapeCache();
        this.m_6596_();
    }

    // -------------------------------------------------------------------------
    // Curve local Y  (how high up within this block the slope surface is)
    // -------------------------------------------------------------------------

    /**
     * Returns the Y position of the belt surface within this fake block,
     * in the range [0, 1].  0.5 means the belt passes through the horizontal
     * centre of the block; 0.75 means it passes near the top.
     */
    public float getCurveLocalY() {
        return this.curveLocalY;
    }

    /**
     * The shape computation does not read curveLocalY, so the shape cache is left alone here.
     */
    public void setCurveLocalY(final float y) {
        this.curveLocalY = Math.max(0f, Math.min(1f, y));
        this.m_6596_();
    }

    public float getYAtMinSide() { return this.yAtMinSide; }
    public float getYAtMaxSide() { return this.yAtMaxSide; }
    public boolean isSlopeAlongX() { return this.slopeAlongX; }

    /**
     * Stores slope shape data and marks the block entity as changed.
     * Invalidates the shape cache since the geometry has changed.
     */
    public void setSlopeData(float yAtMin, float yAtMax, boolean alongX) {
        this.yAtMinSide = yAtMin;
        this.yAtMaxSide = yAtMax;
        this.slopeAlongX = alongX;
        this.invalidateShapeCache();
        this.m_6596_();
    }

    // -------------------------------------------------------------------------
    // Controller access
    // -------------------------------------------------------------------------

    @Nullable
    public CurvedConveyorBlockEntity getController() {
        // Returns null when there is no level or controllerPos, when the check on controllerPos
        // fails, or when the block entity there is not a CurvedConveyorBlockEntity.
        if (this.controllerPos == null || this.f_58857_ == null) return null;
        if (!this.f_58857_.m_46749_(this.controllerPos)) return null;
        BlockEntity be = this.f_58857_.m_7702_(this.controllerPos);
        return be instanceof CurvedConveyorBlockEntity cc ? cc : null;
    }

    /**
     * Invalidates cached shapes.
     */
    public void invalidateShapeCache() {
        this.cachedOutlineShape = null;
        this.cachedCollisionShape = null;
    }

    /**
     * Returns the cached outline shape for raytracing (block outline), computing it if needed.
     */
    @Nullable
    public VoxelShape getOutlineShape() {
        // A null result is not cached, so each call recomputes until the controller and the curve
        // are available.
        if (this.cachedOutlineShape == null) {
            this.cachedOutlineShape = computeCurveShape(false);
        }
        return this.cachedOutlineShape;
    }

    /**
     * Returns the cached collision shape, computing it if needed.
     */
    @Nullable
    public VoxelShape getCachedCollisionShape() {
        if (this.cachedCollisionShape == null) {
            this.cachedCollisionShape = computeCurveShape(true);
        }
        return this.cachedCollisionShape;
    }

    /**
     * Computes the voxel shape for this conveyor segment.
     * Samples points along the curve near this block and unions boxes clamped to the block bounds.
     *
     * @param forCollision if true, uses wider geometry for collision; if false, uses selection bounds
     */
    @Nullable
    private VoxelShape computeCurveShape(boolean forCollision) {
        CurvedConveyorBlockEntity controller = getController();
        // No shape without a controller, an endpoint and a matching curve.
        if (controller == null || this.otherEndpoint == null) return null;

        ConveyorBezierConnection curve = controller.getCurves().get(this.otherEndpoint);
        if (curve == null) return null;

        double curveLength = curve.getLength();
        double halfWidth = forCollision ? COLLISION_HALF_WIDTH : OUTLINE_HALF_WIDTH;

        // The window is clamped to [0, curveLength], so it shrinks at the curve ends. A distance
        // of 0.3 samples only 0 to 1.15.
        float distMin = Math.max(0, this.nearestCurveDistance - SHAPE_SAMPLE_RADIUS);
        float distMax = Math.min((float)curveLength, this.nearestCurveDistance + SHAPE_SAMPLE_RADIUS);

        VoxelShape shape = Shapes.m_83040_();
        BlockPos pos = this.m_58899_();

        // Outline gets belt + an extra layer below, collision gets just belt
        double[] beltBases = forCollision
            ? new double[]{ BELT_BOTTOM_OFFSET }
            : new double[]{ BELT_BOTTOM_OFFSET, -0.5 };

        for (double beltBase : beltBases) {
            for (int i = 0; i < SHAPE_SAMPLES; i++) {
                // The divisor is SHAPE_SAMPLES - 1, so frac runs from 0 to 1 inclusive and both
                // ends of the window get a sample. SHAPE_SAMPLES must stay at least 2, or this
                // becomes 0 / 0.
                float frac = i / (float)(SHAPE_SAMPLES - 1);
                float dist = distMin + (distMax - distMin) * frac;

                Vec3 worldPos = curve.getPositionAtDistance(dist);
                Vec3 tangent = curve.getTangentAtDistance(dist).m_82541_();
                Vec3 normal = curve.getNormalAtDistance(dist);
                // Cross product of tangent and normal, so it points across the belt width.
                Vec3 binormal = tangent.m_82537_(normal).m_82541_();

                // Convert to local block coordinates (0-1 range)
                double localX = worldPos.f_82479_ - pos.m_123341_();
                double localY = worldPos.f_82480_ - pos.m_123342_();
                double localZ = worldPos.f_82481_ - pos.m_123343_();

                // Create a tight bounding box around the belt surface at this sample point.
                // Expand along tangent and binormal to cover the full curve width properly.
                double tangentExpand = (distMax - distMin) / SHAPE_SAMPLES / 2.0 + 0.02;

                double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

                // Sample corners of a box around this point to get proper bounds
                for (int tSign = -1; tSign <= 1; tSign += 2) {
                    for (int bSign = -1; bSign <= 1; bSign += 2) {
                        for (int vSign = 0; vSign <= 1; vSign++) {
                            double px = localX + tangent.f_82479_ * tangentExpand * tSign
                                              + binormal.f_82479_ * halfWidth * bSign
                                              + normal.f_82479_ * (beltBase + BELT_THICKNESS * vSign);
                            double py = localY + tangent.f_82480_ * tangentExpand * tSign
                                              + binormal.f_82480_ * halfWidth * bSign
                                              + normal.f_82480_ * (beltBase + BELT_THICKNESS * vSign);
                            double pz = localZ + tangent.f_82481_ * tangentExpand * tSign
                                              + binormal.f_82481_ * halfWidth * bSign
                                              + normal.f_82481_ * (beltBase + BELT_THICKNESS * vSign);
                            minX = Math.min(minX, px); minY = Math.min(minY, py); minZ = Math.min(minZ, pz);
                            maxX = Math.max(maxX, px); maxY = Math.max(maxY, py); maxZ = Math.max(maxZ, pz);
                        }
                    }
                }

                // Clamp to block bounds 0-1
                minX = Math.max(0, Math.min(1, minX));
                minZ = Math.max(0, Math.min(1, minZ));
                maxX = Math.max(0, Math.min(1, maxX));
                maxZ = Math.max(0, Math.min(1, maxZ));

                // For collision, minY is only clamped from below
                if (forCollision) {
                    minY = Math.max(0, minY);
                    maxY = Math.max(0, Math.min(1, maxY));
                } else {
                    minY = Math.max(0, Math.min(1, minY));
                    maxY = Math.max(0, Math.min(1, maxY));
                }

                // Skip if bounds are invalid or too small
                if (maxX - minX < 0.001 || maxY - minY < 0.001 || maxZ - minZ < 0.001) continue;

                shape = Shapes.m_83110_(shape, Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ));
            }
        }

        // Returns null instead of an empty shape.
        return shape.m_83281_() ? null : shape.m_83296_();
    }

    // -------------------------------------------------------------------------
    // Goggle tooltip
    // -------------------------------------------------------------------------

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        CurvedConveyorBlockEntity controller = this.getController();
        if (controller != null) {
            // Without a controller no tooltip lines are added.
            return controller.addToGoggleTooltip(tooltip, isPlayerSneaking);
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // NBT serialisation
    // -------------------------------------------------------------------------

    @Override
    protected void m_183515_(final CompoundTag tag) {
        super.m_183515_(tag);
        if (this.controllerPos != null)
            tag.m_128365_("ControllerPos", NbtUtils.m_129224_(this.controllerPos));
        if (this.otherEndpoint != null)
            tag.m_128365_("OtherEndpoint", NbtUtils.m_129224_(this.otherEndpoint));
        tag.m_128350_("CurveDistance", this.nearestCurveDistance);
        tag.m_128350_("CurveLocalY", this.curveLocalY);
        tag.m_128350_("YAtMinSide", this.yAtMinSide);
        tag.m_128350_("YAtMaxSide", this.yAtMaxSide);
        tag.m_128379_("SlopeAlongX", this.slopeAlongX);
    }

    @Override
    public void m_142466_(final CompoundTag tag) {
        super.m_142466_(tag);
        this.controllerPos = tag.m_128441_("ControllerPos")
            ? NbtUtils.m_129239_(tag.m_128469_("ControllerPos"))
            : null;
        this.otherEndpoint = tag.m_128441_("OtherEndpoint")
            ? NbtUtils.m_129239_(tag.m_128469_("OtherEndpoint"))
            : null;
        this.nearestCurveDistance = tag.m_128457_("CurveDistance");
        // curveLocalY must be read before the two side values, because they fall back to it when
        // their keys are absent.
        this.curveLocalY = tag.m_128441_("CurveLocalY") ? tag.m_128457_("CurveLocalY") : 0.5f;
        this.yAtMinSide = tag.m_128441_("YAtMinSide") ? tag.m_128457_("YAtMinSide") : this.curveLocalY;
        this.yAtMaxSide = tag.m_128441_("YAtMaxSide") ? tag.m_128457_("YAtMaxSide") : this.curveLocalY;
        this.slopeAlongX = tag.m_128471_("SlopeAlongX");
        this.invalidateShapeCache();
        // Invalidate item handler capability so it re-fetches
        if (this.itemHandlerCap != null) {
            this.itemHandlerCap.invalidate();
            this.itemHandlerCap = null;
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag carries every saved field, so the client has what it needs to build the
        // same shapes.
        CompoundTag tag = super.m_5995_();
        this.m_183515_(tag);
        return tag;
    }

    // -------------------------------------------------------------------------
    // Item handler capability  (forwards to the controller's segment inventory)
    // -------------------------------------------------------------------------

    private LazyOptional<IItemHandler> itemHandlerCap = null;

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull final Capability<T> cap, @Nullable final Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            // Rebuilt when absent or invalidated. createItemHandler can return null, in which case
            // an empty optional goes out and the next query tries again.
            if (this.itemHandlerCap == null || !this.itemHandlerCap.isPresent()) {
                this.itemHandlerCap = this.createItemHandler();
            }
            if (this.itemHandlerCap != null && this.itemHandlerCap.isPresent()) {
                return this.itemHandlerCap.cast();
            }
            return LazyOptional.empty();
        }
        return super.getCapability(cap, side);
    }

    private LazyOptional<IItemHandler> createItemHandler() {
        CurvedConveyorBlockEntity controller = this.getController();
        // Returns null rather than an empty optional. getCapability checks for null.
        if (controller == null || this.otherEndpoint == null) return null;
        CurvedConveyorInventory inv = controller.getInventory(this.otherEndpoint);
        if (inv == null) {
            // No inventory for this segment yet
            return null;
        }
        // The segment distance is captured when the handler is created. A later
        // setNearestCurveDistance does not reach it until the capability is rebuilt.
        return LazyOptional.of(() -> new CurvedConveyorSegmentItemHandler(inv, this.nearestCurveDistance));
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Not set to null here; getCapability rebuilds it once it is no longer present.
        if (this.itemHandlerCap != null) this.itemHandlerCap.invalidate();
    }
}
