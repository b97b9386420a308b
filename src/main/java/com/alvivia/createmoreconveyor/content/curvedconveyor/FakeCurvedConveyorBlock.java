/*
 * Phantom blocks filling the path of a curved conveyor, each backed by a block entity that records
 * a controller position and an other endpoint; right-clicks, entity contact and breaking are all
 * sent to that controller. Collision comes from a shape cached on the block entity, or else from a
 * flat or stepped belt built from its stored side heights. On the server, placement starts a
 * self-check that keeps rescheduling itself and removes the phantom once its controller or its
 * connection is gone. Breaking or replacing a phantom tears down the whole connection through the
 * controller.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor;

import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorInventory;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorMovementHandler;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible phantom blocks along a curved conveyor path.
 * Their collision and outline shapes come from the phantom block entity.
 */
public class FakeCurvedConveyorBlock extends Block implements EntityBlock {

    // Fallback shape when no phantom block entity provides one
    private static final double BELT_SURFACE_OFFSET = 0.1875;
    /**
     * Number of strips a sloped collision shape is cut into; each strip is a box at the belt
     * height of its midpoint, so more strips follow the slope more closely but produce more boxes.
     */
    private static final int SLOPE_STEPS = 16;
    /**
     * Half-block slab returned when there is no phantom block entity, or when it gives no cached
     * or outline shape.
     */
    private static final VoxelShape DEFAULT_SHAPE =
            Shapes.m_83048_(0, 0, 0, 1, 0.5, 1);

    public FakeCurvedConveyorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The cached curve shape wins; the height-based boxes below are only built when the block
        // entity has none cached.
        if (level.m_7702_(pos) instanceof FakeCurvedConveyorBlockEntity fake) {
            VoxelShape curveShape = fake.getCachedCollisionShape();
            if (curveShape != null) {
                return curveShape;
            }
            float yMin = fake.getYAtMinSide();
            float yMax = fake.getYAtMaxSide();
            boolean slopeAlongX = fake.isSlopeAlongX();

            // Heights within 0.05 of each other count as flat, so one box is enough.
            if (Math.abs(yMax - yMin) < 0.05f) {
                // Flat: belt top face stays within block bounds
                float localY = fake.getCurveLocalY();
                // The top is clamped to at least 1/16 and at most the block top. For example
                // localY 0.3 gives 0.4875, localY -0.2 gives 0.0625 and localY 0.95 gives 1.0.
                double topY = Math.min(1.0, Math.max(0.0625, localY + BELT_SURFACE_OFFSET));
                return Shapes.m_83048_(0, 0, 0, 1, topY, 1);
            }

            // Sloped: create per-axis sub-box collision matching actual elevation
            VoxelShape shape = Shapes.m_83040_();
            // Each strip is a slab 5/16 thick below its top, with its bottom floored at 0.
            double slabThickness = 5.0 / 16.0;
            for (int i = 0; i < SLOPE_STEPS; i++) {
                double frac0 = (double) i / SLOPE_STEPS;
                double frac1 = (double) (i + 1) / SLOPE_STEPS;
                double fracMid = (frac0 + frac1) / 2.0;
                // Example with yMin 0, yMax 0.5 and 16 steps: strip 0 has midpoint 1/32, y
                // 0.015625, top 0.203125 and bottom 0. Strip 15 has midpoint 31/32, y 0.484375,
                // top 0.671875 and bottom 0.359375.
                float interpolatedY = yMin + (yMax - yMin) * (float) fracMid;
                double topY = Math.min(1.0, Math.max(0.0625, interpolatedY + BELT_SURFACE_OFFSET));
                double botY = Math.max(0, topY - slabThickness);
                // The slope axis decides whether the strips are slices along x that span the full
                // z, or slices along z that span the full x.
                if (slopeAlongX) {
                    shape = Shapes.m_83110_(shape, Shapes.m_83048_(frac0, botY, 0, frac1, topY, 1));
                } else {
                    shape = Shapes.m_83110_(shape, Shapes.m_83048_(0, botY, frac0, 1, topY, frac1));
                }
            }
            return shape;
        }
        return DEFAULT_SHAPE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (level.m_7702_(pos) instanceof FakeCurvedConveyorBlockEntity fake) {
            VoxelShape shape = fake.getOutlineShape();
            if (shape != null) return shape;
        }
        return DEFAULT_SHAPE;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public void m_142387_(Level level, Player player, BlockPos pos, BlockState state) {
        // Intentionally empty: phantom blocks drop nothing themselves.
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FakeCurvedConveyorBlockEntity(CmcRegistries.FAKE_CURVED_CONVEYOR_BE.get(), pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Only an empty hand interacts; any held item gets PASS.
        if (player.m_21120_(hand).m_41619_()) {
            // Extraction runs only on the server, and the controller and the other endpoint must
            // both resolve.
            if (!level.m_5776_() && level.m_7702_(pos) instanceof FakeCurvedConveyorBlockEntity fake) {
                CurvedConveyorBlockEntity controller = fake.getController();
                if (controller == null) return InteractionResult.PASS;
                var otherEndpoint = fake.getOtherEndpoint();
                if (otherEndpoint == null) return InteractionResult.PASS;

                // The controller keeps a separate inventory for each connection, looked up by its
                // other endpoint.
                CurvedConveyorInventory inv = controller.getInventory(otherEndpoint);
                if (inv == null) return InteractionResult.PASS;

                // Looks for items near this phantom's distance along the curve, so clicking
                // different phantoms of one belt reaches different items.
                ItemStack extracted = inv.extractNearestTo(fake.getNearestCurveDistance(), 1.5f, 64, false);
                if (!extracted.m_41619_()) {
                    player.m_150109_().m_150079_(extracted);
                    return InteractionResult.SUCCESS;
                }
            }
            // On the client, or when nothing was extracted, this returns the side-dependent result
            // instead of PASS, so the empty-hand click is still consumed.
            return InteractionResult.m_19078_(level.m_5776_());
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Movement is driven only on the server.
        if (level.m_5776_()) return;
        if (level.m_7702_(pos) instanceof FakeCurvedConveyorBlockEntity fake) {
            CurvedConveyorBlockEntity controller = fake.getController();
            if (controller == null) return;

            var otherEndpoint = fake.getOtherEndpoint();
            if (otherEndpoint == null) return;

            float curveDistance = fake.getNearestCurveDistance();

            // Item entities return here, so only other entities go on to the movement handler.
            if (entity instanceof ItemEntity) {
                // Item entities are not moved from here.
                return;
            }

            // Passes the curve distance of this phantom so the handler can place the entity at the
            // matching point on the curve.
            CurvedConveyorMovementHandler.entityEnteredCurvedConveyor(
                    controller, entity, pos, curveDistance, otherEndpoint);
        }
    }

    // ── Block lifecycle ──────────────────────────────────────────────────────
    // Phantom blocks run a low-frequency (every 2s) self-check tick that
    // validates the link to their controller. If the link is broken or the
    // controller is gone, the phantom removes itself.

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BlockEntity selfBE = level.m_7702_(pos);
        // A phantom with no block entity of its own cannot find its controller, so it removes
        // itself.
        if (!(selfBE instanceof FakeCurvedConveyorBlockEntity fake)) {
            level.m_7471_(pos, false);
            return;
        }
        BlockPos controllerPos = fake.getControllerPos();
        if (controllerPos == null) {
            level.m_7471_(pos, false);
            return;
        }
        // If the controller chunk isn't currently loaded, keep the phantom
        // and re-validate on the next tick.
        if (level.m_46749_(controllerPos)) {
            // Only reached when the controller's chunk is loaded; if that position no longer holds
            // a controller, the phantom is orphaned.
            if (!(level.m_7702_(controllerPos) instanceof CurvedConveyorBlockEntity controller)) {
                level.m_7471_(pos, false);
                return;
            }
            var otherEnd = fake.getOtherEndpoint();
            if (otherEnd == null || !controller.getCurves().containsKey(otherEnd)) {
                // The controller no longer has this connection.
                level.m_7471_(pos, false);
                return;
            }
        }
        // Every path that keeps the phantom ends here, so the check repeats every 40 ticks until
        // some check removes the block.
        level.m_186460_(pos, this, 40);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        if (!level.m_5776_()) {
            // Start the periodic self-check one second after placement.
            level.m_186460_(pos, this, 20);
        }
    }

    @Override
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
        // Player broke the phantom — route through the controller so the
        // whole connection is destroyed.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof FakeCurvedConveyorBlockEntity fake) {
            CurvedConveyorBlockEntity controller = fake.getController();
            var otherEndpoint = fake.getOtherEndpoint();
            if (controller != null && otherEndpoint != null) {
                // Destroying through the controller removes the whole connection, not just this
                // block; the super call below still runs in every case.
                controller.destroyBeltConnection(otherEndpoint);
            }
        }
        super.m_5707_(level, pos, state, player);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only when the block type really changes, not when the state of this same block
        // changes.
        if (!state.m_60713_(newState.m_60734_())) {
            if (!level.m_5776_() && level.m_7702_(pos) instanceof FakeCurvedConveyorBlockEntity fake) {
                CurvedConveyorBlockEntity controller = fake.getController();
                var otherEndpoint = fake.getOtherEndpoint();
                // The containsKey check skips the teardown when the controller no longer holds
                // this connection, as in the case where the self-check above removed the phantom.
                if (controller != null && otherEndpoint != null
                        && controller.getCurves().containsKey(otherEndpoint)) {
                    // A phantom was removed directly. Remove the whole
                    // connection via the controller.
                    controller.destroyBeltConnection(otherEndpoint);
                }
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
