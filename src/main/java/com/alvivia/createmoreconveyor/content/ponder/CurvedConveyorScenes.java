/*
 * Builds the six Ponder tutorial scenes for the curved conveyor by placing blocks and writing
 * block entity NBT directly, rather than running the real placement logic. Every scene sets up a
 * base plate and view, then calls PonderSceneHelper.setupBelt. That call places the endpoint
 * blocks, fake blocks along the rasterized curve and the Curves NBT, after which the scene reveals
 * the area with showSection. Overlays and idle pauses then play in order, each idle being a wait
 * in ticks before the next instruction. createBlock resolves Create blocks by registry name, and
 * applyDyeColor rewrites endpoint NBT to recolor a belt that already exists.
 */
package com.alvivia.createmoreconveyor.content.ponder;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.PonderPalette;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Ponder scenes (tutorials) for the Curved Conveyor.
 * Each scene builds a curved belt block-by-block from actual blocks + NBT.
 */
public class CurvedConveyorScenes {

    // =========================================================================
    // Helpers — resolve blocks from Create by registry name
    // =========================================================================

    private static Block createBlock(String name) {
        // Looks the block up under the create namespace. If the lookup gives null, the vanilla
        // fallback on the next line is returned instead, so the shaft and press helpers never call
        // methods on null.
        Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("create", name));
        return b != null ? b : Blocks.f_50069_;
    }

    private static BlockState shaft(Direction.Axis axis) {
        // Starts from the block's default state and sets the property that a Direction.Axis value
        // fits, so the shaft lies along the given axis. The transport and speed scenes use Z; the
        // processing scene uses X.
        return createBlock("shaft").m_49966_()
                .m_61124_(BlockStateProperties.f_61365_, axis);
    }

    private static BlockState mechanicalPress() {
        // The facing property is fixed to SOUTH. The processing scene places this at y=3, over the
        // belt at y=1, with a shaft above it at y=4.
        return createBlock("mechanical_press").m_49966_()
                .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
    }

    // =========================================================================
    // Scene 1: Placement — How to place curved belts
    // =========================================================================

    public static void placement(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("placement", "Placing Curved Conveyors");
        // A 7 by 7 plate: endpoints at x,z (1,5) and (5,1) leave a one-block border inside it. The
        // same layout is reused by the transport, speed and dyeing scenes.
        scene.configureBasePlate(0, 0, 7);
        scene.scaleSceneView(0.85f);
        scene.setSceneOffsetY(-0.5f);
        scene.showBasePlate();

        scene.idle(10);

        BlockPos start = util.grid().at(1, 1, 5);
        BlockPos end = util.grid().at(5, 1, 1);
        // The belt leaves start heading -Z (north) and arrives at end heading +X (east), a quarter
        // turn from the south-west corner to the north-east corner. setupBelt turns these vectors
        // into the facing of the two endpoint blocks.
        Vec3 dirAtStart = new Vec3(0, 0, -1);
        Vec3 dirAtEnd = new Vec3(1, 0, 0);

        // Step 1: Place the start block
        scene.overlay().showControls(
                util.vector().topOf(start), Pointing.DOWN, 40
        ).rightClick().withItem(new ItemStack(CmcRegistries.CURVED_CONVEYOR_ITEM.get()));
        scene.idle(10);

        // A vanilla block marks the first clicked position while no conveyor exists yet. setupBelt
        // later places the conveyor endpoint block at this same position.
        scene.world().setBlock(start, Blocks.f_50075_.m_49966_(), false);
        scene.world().showSection(util.select().position(start), Direction.DOWN);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.placement.text_1")
                .pointAt(util.vector().topOf(start))
                .placeNearTarget()
                .attachKeyFrame();
        // Each idle here is shorter than the text duration above it (50 against 60 ticks), so the
        // text is still on screen when the next overlay starts.
        scene.idle(50);

        // Step 2: Click the end — full curved belt appears
        scene.overlay().showControls(
                util.vector().topOf(end), Pointing.DOWN, 40
        ).rightClick().withItem(new ItemStack(CmcRegistries.CURVED_CONVEYOR_ITEM.get()));
        scene.idle(10);

        // Remove the initial marker
        scene.world().setBlock(start, Blocks.f_50016_.m_49966_(), false);

        // Build the full belt: all blocks with NBT
        PonderSceneHelper.setupBelt(scene, start, end, dirAtStart, dirAtEnd, null);
        // setupBelt has already placed every block and written the NBT, so the whole belt appears
        // in one showSection. The selection is the box spanned by the two endpoints.
        Selection beltSel = util.select().fromTo(start, end);
        scene.world().showSection(beltSel, Direction.DOWN);

        // centerOf(3,1,3) is the midpoint between (1,1,5) and (5,1,1). Most scenes with this
        // layout point their text there to refer to the whole curve.
        scene.overlay().showText(80)
                .text("createmoreconveyor.ponder.placement.text_2")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        // The outline, the text and the idle all last 60 ticks, so they end together just before
        // the scene is marked finished.
        scene.overlay().showOutline(PonderPalette.GREEN, "belt", beltSel, 60);
        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.placement.text_3")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget();
        scene.idle(60);

        scene.markAsFinished();
    }

    // =========================================================================
    // Scene 2: Chaining — connecting multiple curved belt sections
    // =========================================================================

    public static void chaining(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("chaining", "Chaining Multiple Curves");
        // A 9 by 9 plate is needed because the two curves span x and z from 1 to 7. The view is
        // scaled down further than in the 7-wide scenes.
        scene.configureBasePlate(0, 0, 9);
        scene.scaleSceneView(0.75f);
        scene.setSceneOffsetY(-0.5f);
        scene.showBasePlate();

        scene.idle(10);

        // p2 is the shared joint: the first curve ends there and the second starts there.
        BlockPos p1 = util.grid().at(1, 1, 7);
        BlockPos p2 = util.grid().at(4, 1, 4);
        BlockPos p3 = util.grid().at(7, 1, 1);

        // dirP2 is the end direction of the first curve and the start direction of the second, so
        // both setupBelt calls give the p2 block the same facing. The path enters at p1 heading
        // east, turns north through p2 and turns east again at p3.
        Vec3 dirP1 = new Vec3(1, 0, 0);
        Vec3 dirP2 = new Vec3(0, 0, -1);
        Vec3 dirP3 = new Vec3(1, 0, 0);

        // First curve section
        PonderSceneHelper.setupBelt(scene, p1, p2, dirP1, dirP2, null);
        Selection sel1 = util.select().fromTo(p1, p2);
        scene.world().showSection(sel1, Direction.DOWN);
        scene.idle(20);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.chaining.text_1")
                .pointAt(util.vector().topOf(p2))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(15);

        // Start chaining from p2
        scene.overlay().showControls(
                util.vector().topOf(p2), Pointing.DOWN, 50
        ).rightClick().whileSneaking().withItem(new ItemStack(CmcRegistries.CURVED_CONVEYOR_ITEM.get()));
        // The sneak-click is only drawn as an overlay; the world does not change until the second
        // setupBelt call below.
        scene.idle(40);

        scene.overlay().showOutline(PonderPalette.BLUE, "chain", util.select().position(p2), 40);
        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.chaining.text_2")
                .colored(PonderPalette.BLUE)
                .pointAt(util.vector().topOf(p2))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(50);

        // Complete the chain at p3
        scene.overlay().showControls(
                util.vector().topOf(p3), Pointing.DOWN, 40
        ).rightClick().withItem(new ItemStack(CmcRegistries.CURVED_CONVEYOR_ITEM.get()));
        scene.idle(10);

        // This call places the conveyor block at p2 again. injectCurveNBT then appends the new
        // curve to any Curves list it finds in p2's block entity, instead of replacing that list.
        PonderSceneHelper.setupBelt(scene, p2, p3, dirP2, dirP3, null);
        Selection sel2 = util.select().fromTo(p2, p3);
        scene.world().showSection(sel2, Direction.DOWN);

        // Points near the middle of the second curve, which runs between (4,1,4) and (7,1,1).
        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.chaining.text_3")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(5, 1, 2))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        // Show the full chain highlighted
        Selection allSel = sel1.copy().add(sel2);
        // The combined selection covers both boxes, which overlap at p2, so the whole chain is
        // outlined at once.
        scene.overlay().showOutline(PonderPalette.GREEN, "fullchain", allSel, 60);
        scene.idle(60);

        scene.markAsFinished();
    }

    // =========================================================================
    // Scene 3: Transport — items move along curved belts
    // =========================================================================

    public static void transport(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("transport", "Item Transport");
        scene.configureBasePlate(0, 0, 7);
        scene.scaleSceneView(0.85f);
        scene.setSceneOffsetY(-0.5f);
        scene.showBasePlate();

        scene.idle(10);

        BlockPos start = util.grid().at(1, 1, 5);
        BlockPos end = util.grid().at(5, 1, 1);
        // Same geometry as the placement scene, so text positions such as centerOf(3,1,3) again
        // fall mid-curve.
        Vec3 dirStart = new Vec3(0, 0, -1);
        Vec3 dirEnd = new Vec3(1, 0, 0);

        // Shaft supplies rotation
        BlockPos shaftPos = util.grid().at(1, 1, 6);
        // The shaft sits at (1,1,6), directly south of the start block. Its axis is Z, along the
        // belt's direction at start.
        scene.world().setBlock(shaftPos, shaft(Direction.Axis.Z), false);
        scene.world().showSection(util.select().position(shaftPos), Direction.DOWN);

        // Curved belt
        PonderSceneHelper.setupBelt(scene, start, end, dirStart, dirEnd, null);
        scene.world().showSection(util.select().fromTo(start, end), Direction.DOWN);
        scene.idle(20);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.transport.text_1")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(20);

        // Items travel along the curve
        Vec3 dropPos = util.vector().topOf(start);
        // Items spawn on top of the start block. The idles of 10, 40 and 15 ticks between the
        // three spawns spread them out in time.
        scene.world().createItemEntity(dropPos, Vec3.f_82478_, new ItemStack(Items.f_42416_));
        scene.idle(10);
        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.transport.text_2")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(40);

        scene.world().createItemEntity(dropPos, Vec3.f_82478_, new ItemStack(Items.f_42417_));
        scene.idle(15);
        scene.world().createItemEntity(dropPos, Vec3.f_82478_, new ItemStack(Items.f_151052_));
        scene.idle(10);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.transport.text_3")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget();
        scene.idle(60);

        scene.markAsFinished();
    }

    // =========================================================================
    // Scene 4: Speed & Direction — how the curved belt handles rotation
    // =========================================================================

    public static void speedAndDirection(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("speed_and_direction", "Speed & Direction");
        scene.configureBasePlate(0, 0, 7);
        scene.scaleSceneView(0.85f);
        scene.setSceneOffsetY(-0.5f);
        scene.showBasePlate();

        scene.idle(10);

        BlockPos start = util.grid().at(1, 1, 5);
        BlockPos end = util.grid().at(5, 1, 1);
        Vec3 dirStart = new Vec3(0, 0, -1);
        Vec3 dirEnd = new Vec3(1, 0, 0);

        // Shaft supplies rotation
        BlockPos shaftPos = util.grid().at(1, 1, 6);
        // Same shaft placement as the transport scene, one block south of start along the Z axis.
        scene.world().setBlock(shaftPos, shaft(Direction.Axis.Z), false);
        scene.world().showSection(util.select().position(shaftPos), Direction.DOWN);

        PonderSceneHelper.setupBelt(scene, start, end, dirStart, dirEnd, null);
        scene.world().showSection(util.select().fromTo(start, end), Direction.DOWN);
        scene.idle(20);

        // The shaft outline and its text both run for the next 60-tick idle.
        scene.overlay().showOutline(PonderPalette.GREEN, "shaft", util.select().position(shaftPos), 60);
        scene.overlay().showText(80)
                .text("createmoreconveyor.ponder.speed.text_1")
                .pointAt(util.vector().centerOf(shaftPos))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.speed.text_2")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        // Draws a straight red segment from the start center to the end center for 60 ticks, shown
        // together with the red text over the curved belt.
        scene.overlay().showLine(PonderPalette.RED,
                util.vector().centerOf(start), util.vector().centerOf(end), 60);
        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.speed.text_3")
                .colored(PonderPalette.RED)
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        scene.markAsFinished();
    }

    // =========================================================================
    // Scene 5: Processing — curved belts work with belt-based machines
    // =========================================================================

    public static void processing(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("processing", "Belt Processing");
        scene.configureBasePlate(0, 0, 7);
        scene.scaleSceneView(0.85f);
        scene.setSceneOffsetY(-0.5f);
        scene.showBasePlate();

        scene.idle(10);

        // Straight belt at x=1..5, z=3
        BlockPos start = util.grid().at(1, 1, 3);
        BlockPos end = util.grid().at(5, 1, 3);
        // Equal start and end directions give a straight run along +X (east). setupBelt still
        // builds it as a bezier connection, with fake blocks between the endpoints.
        Vec3 dirStart = new Vec3(1, 0, 0);
        Vec3 dirEnd = new Vec3(1, 0, 0);

        BlockPos shaftPos = util.grid().at(0, 1, 3);
        // The shaft at x=0 sits just west of start, with axis X along the belt. It is revealed
        // from EAST, unlike the other sections, which use DOWN.
        scene.world().setBlock(shaftPos, shaft(Direction.Axis.X), false);
        scene.world().showSection(util.select().position(shaftPos), Direction.EAST);

        PonderSceneHelper.setupBelt(scene, start, end, dirStart, dirEnd, null);
        scene.world().showSection(util.select().fromTo(start, end), Direction.DOWN);
        scene.idle(15);

        // Mechanical press above the belt
        BlockPos pressPos = util.grid().at(3, 3, 3);
        // The press at y=3 leaves an empty block at y=2 above the belt at y=1. The shaft directly
        // above the press also uses axis X.
        BlockPos pressShaftPos = util.grid().at(3, 4, 3);
        scene.world().setBlock(pressPos, mechanicalPress(), false);
        scene.world().setBlock(pressShaftPos, shaft(Direction.Axis.X), false);
        // Both blocks share x=3, z=3, so this selection holds exactly the press and its shaft.
        scene.world().showSection(util.select().fromTo(pressPos, pressShaftPos), Direction.DOWN);
        scene.idle(15);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.processing.text_1")
                .pointAt(util.vector().topOf(pressPos))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(40);

        Vec3 dropPos = util.vector().topOf(start);
        // A single item is dropped on the start block at x=1, two blocks west of the press column
        // at x=3.
        scene.world().createItemEntity(dropPos, Vec3.f_82478_, new ItemStack(Items.f_42416_));
        scene.idle(30);

        scene.overlay().showText(80)
                .text("createmoreconveyor.ponder.processing.text_2")
                .pointAt(util.vector().centerOf(pressPos))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.markAsFinished();
    }

    // =========================================================================
    // Scene 6: Dyeing — coloring belts with dye
    // =========================================================================

    public static void dyeing(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("dyeing", "Coloring Belts");
        scene.configureBasePlate(0, 0, 7);
        scene.scaleSceneView(0.85f);
        scene.setSceneOffsetY(-0.5f);
        scene.showBasePlate();

        scene.idle(10);

        BlockPos start = util.grid().at(1, 1, 5);
        BlockPos end = util.grid().at(5, 1, 1);
        Vec3 dirStart = new Vec3(0, 0, -1);
        Vec3 dirEnd = new Vec3(1, 0, 0);

        // Show curved belt (no dye initially)
        PonderSceneHelper.setupBelt(scene, start, end, dirStart, dirEnd, null);
        Selection beltSel = util.select().fromTo(start, end);
        scene.world().showSection(beltSel, Direction.DOWN);
        scene.idle(20);

        // The hand overlay only shows an item being used on the middle of the curve; the recolor
        // happens in the applyDyeColor call that follows it.
        scene.overlay().showControls(
                util.vector().centerOf(3, 1, 3), Pointing.DOWN, 40
        ).rightClick().withItem(new ItemStack(Items.f_42497_));
        scene.idle(10);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.dyeing.text_1")
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(30);

        // Red
        applyDyeColor(scene, util, start, end, dirStart, dirEnd, DyeColor.RED);
        // Each color step follows the same order: the hand overlay, a 10-tick pause, then the NBT
        // rewrite.
        scene.idle(30);

        scene.overlay().showControls(
                util.vector().centerOf(3, 1, 3), Pointing.DOWN, 30
        ).rightClick().withItem(new ItemStack(Items.f_42494_));
        scene.idle(10);

        // Blue
        applyDyeColor(scene, util, start, end, dirStart, dirEnd, DyeColor.BLUE);
        scene.idle(30);

        scene.overlay().showControls(
                util.vector().centerOf(3, 1, 3), Pointing.DOWN, 30
        ).rightClick().withItem(new ItemStack(Items.f_42496_));
        scene.idle(10);

        // Green
        applyDyeColor(scene, util, start, end, dirStart, dirEnd, DyeColor.GREEN);
        scene.idle(20);

        scene.overlay().showText(60)
                .text("createmoreconveyor.ponder.dyeing.text_2")
                .colored(PonderPalette.GREEN)
                .pointAt(util.vector().centerOf(3, 1, 3))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(60);

        scene.markAsFinished();
    }

    /** Updates NBT on both endpoint blocks to apply a new dye color. */
    private static void applyDyeColor(SceneBuilder scene, SceneBuildingUtil util,
                                      BlockPos start, BlockPos end,
                                      Vec3 dirStart, Vec3 dirEnd, DyeColor color) {
        // computeHandles repeats setupBelt's handle math. With the same four arguments, the curve
        // has the same shape as the one already placed, and only the dye differs. Different
        // directions here would write a curve that no longer matches the fake blocks, which are
        // not touched.
        Vec3[] hv = PonderSceneHelper.computeHandles(start, end, dirStart, dirEnd);
        ConveyorBezierConnection curve = new ConveyorBezierConnection(
                        start, end, hv[0], hv[1], color);
        // The tag is written once and used for both endpoints, as setupBelt does.
        CompoundTag newTag = curve.write();

        // Both endpoints are updated, because setupBelt stored the curve on start and on end.
        for (BlockPos pos : new BlockPos[]{start, end}) {
            scene.world().modifyBlockEntityNBT(
                    util.select().position(pos),
                    CurvedConveyorBlockEntity.class,
                    nbt -> {
                        // Unlike injectCurveNBT, which appends, this builds a new list with one
                        // entry and puts it under Curves. Earlier entries on the endpoint,
                        // including the undyed curve and earlier colors, are replaced rather than
                        // piling up. On a shared joint such as chaining's p2, any other curve
                        // stored there would be dropped.
                        ListTag curves = new ListTag();
                        curves.add(newTag.m_6426_());
                        nbt.m_128365_("Curves", curves);
                    }
            );
        }
    }
}
