/*
 * Acts as the kinetic anchor block at each end of a curved conveyor, with the curves themselves
 * held in its CurvedConveyorBlockEntity as a map from the far endpoint to a
 * ConveyorBezierConnection. For each curve, the endpoint that is controller owns the inventory,
 * and it is looked up by the other endpoint's position. Entities touching the block are routed by
 * type: items go into that inventory, and other entities go to CurvedConveyorMovementHandler.
 * Using the block with a dye recolours every curve at both ends, and an empty hand pulls out the
 * nearest item. Placement resets kinetic state here and around it, and removal tears down all
 * connections.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor;

import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorInventory;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorMovementHandler;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class CurvedConveyorBlock extends KineticBlock implements EntityBlock {

    /**
     * Horizontal facing; the constructor sets NORTH as the default, and the rotation axis is
     * derived from it.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    /**
     * A box inset one pixel on X and Z and spanning pixels 3 to 13 vertically; the same shape is
     * returned for every facing.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(
            1, 3, 1,
            15, 13, 15
    );


    public CurvedConveyorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(FACING, Direction.NORTH));
    }

    /**
     * Calls super first so the properties KineticBlock declares are kept, then adds FACING.
     */
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        builder.m_61104_(FACING);
    }

    // Rotation axis

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        Direction facing = state.m_61143_(FACING);
        // The axis of the facing turned clockwise, so it lies horizontal and across the facing:
        // NORTH gives X, EAST gives Z.
        return facing.m_122427_().m_122434_();
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos,
                                   BlockState state, Direction face) {
        Direction.Axis rotationAxis = getRotationAxis(state);
        // Shafts connect on both faces along the rotation axis; with axis X that is EAST and WEST,
        // and no other face.
        return face.m_122434_() == rotationAxis;
    }

    // Shape

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    // Block Entity

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CurvedConveyorBlockEntity(CmcRegistries.CURVED_CONVEYOR_BE.get(), pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker, so the cast in the lambda only ever sees the
        // curved conveyor type.
        if (type != CmcRegistries.CURVED_CONVEYOR_BE.get()) {
            return null;
        }
        return (lvl, pos, st, be) -> ((CurvedConveyorBlockEntity) be).tick();
    }

    // Kinetic reset on placement

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);

        // Runs server side only, and only when the old state was a different block, so state
        // changes of an existing conveyor do not reset kinetics.
        if (!level.m_5776_() && !state.m_60713_(oldState.m_60734_())) {
            // Block was newly placed (not replacing same type)
            // Detach from the kinetic network and request a speed update
            if (level.m_7702_(pos) instanceof CurvedConveyorBlockEntity cbe) {
                cbe.detachKinetics();
                cbe.removeSource();
                cbe.updateSpeed = true;
            }

            // Do the same for all kinetic neighbours
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = pos.m_121945_(dir);
                if (level.m_7702_(neighbor) instanceof KineticBlockEntity kbe) {
                    kbe.detachKinetics();
                    kbe.removeSource();
                    kbe.updateSpeed = true;
                }
            }
        }
    }

    // Entity enter

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (level.m_5776_()) return;

        // Without the block entity there are no curves to hand the entity to.
        if (!(level.m_7702_(pos) instanceof CurvedConveyorBlockEntity ccbe)) return;

        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : ccbe.getCurves().entrySet()) {
            BlockPos otherEnd = entry.getKey();
            ConveyorBezierConnection curve = entry.getValue();

            CurvedConveyorBlockEntity controller;
            // The controller end holds the curve's inventory; if neither this end nor a loaded
            // block entity at the other end can act as controller, the curve is skipped.
            if (ccbe.isController(otherEnd)) {
                controller = ccbe;
            } else if (level.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity otherBe) {
                controller = otherBe;
            } else {
                continue;
            }
            // Entities start half a block inside the curve from whichever end this block is; for a
            // curve of length 6 seen from posB that is 5.5.
            boolean isStart = pos.equals(curve.getPosA());

            float curveDistance;
            if (isStart) {
                curveDistance = 0.5f;
            } else {
                curveDistance = (float) curve.getLength() - 0.5f;
            }

            if (entity instanceof ItemEntity itemEntity) {
                // Skip items moving upward or still on pickup delay
                if (entity.m_20184_().f_82480_ > 0 || itemEntity.m_32063_()) continue;
                CurvedConveyorInventory inv = controller.getInventory(
                        controller == ccbe ? otherEnd : pos);
                if (inv != null) {
                    // Items go in 0.1 from this end (5.9 on a length-6 curve); a copy of the stack
                    // is inserted, and the item entity is discarded only if insertion succeeds.
                    float insertDist = isStart ? 0.1f : (float) curve.getLength() - 0.1f;
                    if (inv.insertAt(itemEntity.m_32055_().m_41777_(), insertDist)) {
                        itemEntity.m_146870_();
                    }
                }
                // Returns after the first curve with a resolvable controller, whether or not
                // insertion worked, so an item is never offered to a second curve.
                return;
            }

            // Non-item entities attach via the controller
            BlockPos controllerOtherEnd = (controller == ccbe) ? otherEnd : pos;
            CurvedConveyorMovementHandler.entityEnteredCurvedConveyor(
                    controller, entity, pos, curveDistance, controllerOtherEnd);
        }
    }

    // Interact

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        ItemStack held = player.m_21120_(hand);

        // Dye in hand takes priority
        if (held.m_41720_() instanceof DyeItem dyeItem) {
            // The client only reports a sided success; all colour changes happen on the server.
            if (level.m_5776_()) return InteractionResult.m_19078_(true);

            if (level.m_7702_(pos) instanceof CurvedConveyorBlockEntity ccbe) {
                DyeColor color = dyeItem.m_41089_();

                for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : ccbe.getCurves().entrySet()) {
                    ConveyorBezierConnection curve = entry.getValue();
                    // Colours this end's copy of the curve, then the mirrored copy stored at the
                    // far end under this position; both ends are marked changed and notified so
                    // the colour is saved and synced.
                    curve.setDyeColor(color);

                    if (level.m_7702_(entry.getKey()) instanceof CurvedConveyorBlockEntity other) {
                        ConveyorBezierConnection otherCurve = other.getCurves().get(pos);
                        if (otherCurve != null) otherCurve.setDyeColor(color);
                        other.m_6596_();
                        other.notifyUpdate();
                    }
                }
                ccbe.m_6596_();
                ccbe.notifyUpdate();
                // One dye is consumed per use, however many curves were recoloured, unless the
                // m_7500_ check holds.
                if (!player.m_7500_()) held.m_41774_(1);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }

        // Empty hand extracts an item
        if (held.m_41619_()) {
            if (level.m_5776_()) return InteractionResult.m_19078_(true);

            if (!(level.m_7702_(pos) instanceof CurvedConveyorBlockEntity ccbe)) {
                return InteractionResult.m_19078_(level.m_5776_());
            }

            // Search curves for items
            for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : ccbe.getCurves().entrySet()) {
                BlockPos otherEnd = entry.getKey();
                ConveyorBezierConnection curve = entry.getValue();

                boolean isStart = pos.equals(curve.getPosA());
                // Searches from the end of the curve that this block sits on: 0 at posA, the full
                // length at posB.
                float searchDist = isStart ? 0.0f : (float) curve.getLength();

                CurvedConveyorBlockEntity controller;
                if (ccbe.isController(otherEnd)) {
                    controller = ccbe;
                } else if (level.m_7702_(otherEnd) instanceof CurvedConveyorBlockEntity other) {
                    controller = other;
                } else {
                    continue;
                }

                CurvedConveyorInventory inv = controller.getInventory(
                        controller == ccbe ? otherEnd : pos);
                if (inv == null) continue;

                // The first curve that yields a non-empty stack gives it to the player and ends
                // the search; if every curve yields nothing, the result falls through below.
                ItemStack extracted = inv.extractNearestTo(searchDist, 2.0f, 64, false);
                if (!extracted.m_41619_()) {
                    player.m_150109_().m_150079_(extracted);
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.m_19078_(level.m_5776_());
        }

        // Any other held item passes, so that item's own use handling, such as
        // CurvedConveyorItem's, can run.
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        return InteractionResult.PASS;
    }

    // Connection cleanup on removal

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Connections are removed only when the block is replaced by a different block, and before
        // super so the block entity can still be fetched.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);

            if (be instanceof CurvedConveyorBlockEntity ccbe) {
                ccbe.removeAllConnections();
            }
        }

        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
