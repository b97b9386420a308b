package com.alvivia.createmoreconveyor.content.ponder;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlock;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.FakeCurvedConveyorBlock;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Helper for Ponder scenes that need to place a curved belt.
 *
 * <p>Each belt is built block-by-block: a {@link CurvedConveyorBlock} at both
 * endpoints, a {@link FakeCurvedConveyorBlock} on every rasterized position of
 * the curve, and the curve written as {@code Curves} NBT into the
 * {@link CurvedConveyorBlockEntity} of both endpoints.
 */
public class PonderSceneHelper {

    /** Handle-length multiplier for the bezier handles. */
    private static final double HANDLE_FACTOR = 0.33;

    private PonderSceneHelper() {}

    /**
     * Sets up a curved belt between two positions. Places real {@link CurvedConveyorBlock}
     * at both endpoints, every fake intermediate block from
     * {@link ConveyorBezierConnection#rasterize()}, and writes the {@code Curves}
     * NBT list onto both endpoints.
     *
     * @param scene tutorial scene builder
     * @param start start position (one block)
     * @param end end position (one block)
     * @param dirAtStart belt facing direction at start (horizontal)
     * @param dirAtEnd belt facing direction at end (horizontal)
     * @param dye null for the belt's native color, otherwise dye tint applied
     *            to the whole belt
     */
    public static void setupBelt(SceneBuilder scene, BlockPos start, BlockPos end,
                                  Vec3 dirAtStart, Vec3 dirAtEnd,
                                  @Nullable DyeColor dye) {
        // Only the x and z parts go into the facing; any y part of the direction is ignored.
        Direction startFacing = Direction.m_122372_(
                (float) dirAtStart.f_82479_, 0, (float) dirAtStart.f_82481_);
        Direction endFacing = Direction.m_122372_(
                (float) dirAtEnd.f_82479_, 0, (float) dirAtEnd.f_82481_);

        // Real CurvedConveyorBlock at both endpoints
        scene.world().setBlock(start, CmcRegistries.CURVED_CONVEYOR_BLOCK.get().m_49966_()
                .m_61124_(CurvedConveyorBlock.FACING, startFacing), false);
        scene.world().setBlock(end, CmcRegistries.CURVED_CONVEYOR_BLOCK.get().m_49966_()
                .m_61124_(CurvedConveyorBlock.FACING, endFacing), false);

        // Bezier handles: flip each end direction so the handles point along the curve
        double length = Math.sqrt(start.m_123331_(end));
        Vec3 startCenter = Vec3.m_82512_(start);
        Vec3 endCenter = Vec3.m_82512_(end);

        Vec3 toEnd = endCenter.m_82546_(startCenter).m_82541_();
        // The start handle is negated when m_82526_ with toEnd is negative, and the end handle
        // when it is positive. The start handle then leans toward end and the end handle back
        // toward start. A result of exactly zero keeps the direction as given.
        Vec3 startHandleDir = dirAtStart.m_82526_(toEnd) < 0 ? dirAtStart.m_82490_(-1) : dirAtStart;
        Vec3 endHandleDir = dirAtEnd.m_82526_(toEnd) > 0 ? dirAtEnd.m_82490_(-1) : dirAtEnd;

        // Handle length is length * 0.33 but at least 1.5. For example, a length of 4 gives 1.32,
        // which is raised to 1.5; the floor applies below about 4.55.
        double handleLen = Math.max(1.5, length * HANDLE_FACTOR);
        // Half the height difference, scaled again by HANDLE_FACTOR. For example, a rise of 4
        // gives dy=2, so +0.66 on the start handle and -0.66 on the end handle.
        double dy = (end.m_123342_() - start.m_123342_()) * 0.5;
        Vec3 sv = startHandleDir.m_82541_().m_82490_(handleLen).m_82520_(0, dy * HANDLE_FACTOR, 0);
        Vec3 ev = endHandleDir.m_82541_().m_82490_(handleLen).m_82520_(0, -dy * HANDLE_FACTOR, 0);

        ConveyorBezierConnection connection = new ConveyorBezierConnection(start, end, sv, ev, dye);

        // Fake blocks on every rasterized position of the curve
        for (BlockPos fakePos : connection.rasterize()) {
            scene.world().setBlock(fakePos,
                    CmcRegistries.FAKE_CURVED_CONVEYOR_BLOCK.get().m_49966_(), false);
        }

        // Write the Curves NBT on both CurvedConveyorBlock endpoints
        CompoundTag curveNbt = connection.write();
        // Both endpoints receive the same curve tag.
        injectCurveNBT(scene, start, curveNbt);
        injectCurveNBT(scene, end, curveNbt);
    }

    /**
     * Adds a {@link ConveyorBezierConnection} (as a {@code Curves} list entry) to
     * the block entity at {@code pos}.
     */
    private static void injectCurveNBT(SceneBuilder scene, BlockPos pos, CompoundTag curveTag) {
        // The selection comes from the scene's own util, because this helper is not given a
        // SceneBuildingUtil.
        scene.world().modifyBlockEntityNBT(
                scene.getScene().getSceneBuildingUtil().select().position(pos),
                CurvedConveyorBlockEntity.class,
                nbt -> {
                    ListTag list;
                    // An existing list is appended to, so a second setupBelt on the same endpoint
                    // (as at p2 in chaining) leaves two entries. A missing list starts empty.
                    if (nbt.m_128441_("Curves")) {
                        list = nbt.m_128437_("Curves", 10); // TAG_COMPOUND
                    } else {
                        list = new ListTag();
                    }
                    list.add(curveTag.m_6426_());
                    nbt.m_128365_("Curves", list);
                }
        );
    }

    /**
     * Computes the bezier handle vectors for the same shape as
     * {@link #setupBelt}. Returned order is {@code [startVec, endVec]}.
     */
    public static Vec3[] computeHandles(BlockPos start, BlockPos end,
                                        Vec3 dirAtStart, Vec3 dirAtEnd) {
        // This must stay the same arithmetic as setupBelt, because applyDyeColor uses it to
        // rebuild the curve that was rasterized there.
        double length = Math.sqrt(start.m_123331_(end));
        Vec3 startCenter = Vec3.m_82512_(start);
        Vec3 endCenter = Vec3.m_82512_(end);

        Vec3 toEnd = endCenter.m_82546_(startCenter).m_82541_();
        Vec3 startHandleDir = dirAtStart.m_82526_(toEnd) < 0 ? dirAtStart.m_82490_(-1) : dirAtStart;
        Vec3 endHandleDir = dirAtEnd.m_82526_(toEnd) > 0 ? dirAtEnd.m_82490_(-1) : dirAtEnd;

        double handleLen = Math.max(1.5, length * HANDLE_FACTOR);
        double dy = (end.m_123342_() - start.m_123342_()) * 0.5;
        Vec3 sv = startHandleDir.m_82541_().m_82490_(handleLen).m_82520_(0, dy * HANDLE_FACTOR, 0);
        Vec3 ev = endHandleDir.m_82541_().m_82490_(handleLen).m_82520_(0, -dy * HANDLE_FACTOR, 0);
        return new Vec3[] { sv, ev };
    }
}
