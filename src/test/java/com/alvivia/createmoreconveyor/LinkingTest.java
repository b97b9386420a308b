/*
 * Covers linking from the player's side: which held items start a selection, the aiming preview,
 * each failure status, sneak-clearing, configured length limits, and the packet's range and
 * payment rules on the server. Tests of the client flow call click twice, first to select A and
 * then to pick the far conveyor, while server tests send the packet directly. A failed link leaves
 * its selection in place, so tests sneak-click through clearSelection before the next attempt.
 * cost gives the expected charge, the type's costFor applied to Create's chain cost for the
 * offset.
 */
package com.alvivia.createmoreconveyor;

import static com.alvivia.createmoreconveyor.TestWorld.A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.alvivia.createmoreconveyor.registry.ModTags;
import com.simibubi.create.Create;
import com.simibubi.create.content.equipment.blueprint.BlueprintOverlayRenderer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorConnectionHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LinkingTest {
    private final TestWorld world = new TestWorld();

    private static int cost(final ConnectorType type, final BlockPos offset) {
        return type.costFor(ChainConveyorBlockEntity.getChainCost(offset));
    }

    @Test
    void connectorItemsCountAsChainsAndOtherItemsDoNot() {
        world.conveyor(A);
        final Item taggedRope = new Item();
        // Binding the rope tag to a new item shows that tag membership alone makes an item a
        // connector; the finally block unbinds it so the tag is empty again for other tests.
        BuiltInRegistries.ITEM.bindTag(ModTags.Items.ROPE, List.of(taggedRope));
        final Item zincNugget = BuiltInRegistries.ITEM.getOptional(Create.asResource("zinc_nugget")).orElseThrow();
        try {
            for (final Item connector : List.of(Items.IRON_NUGGET, taggedRope, zincNugget)) {
                world.hold(connector, 1);
                assertTrue(world.click(A), connector + " selects");
                // Clearing after each item makes the next click select again instead of trying to
                // link.
                world.clearSelection(A);
            }
        } finally {
            BuiltInRegistries.ITEM.bindTag(ModTags.Items.ROPE, List.of());
        }
        // A stick is neither a chain nor a connector, so the click selects nothing and returns
        // false.
        world.hold(Items.STICK, 1);
        assertFalse(world.click(A));
    }

    @Test
    void aimingShowsTheRequirementAndTheSecondClickLinksWithIronNuggets() {
        final BlockPos b = A.offset(20, 0, 0);
        final ChainConveyorBlockEntity first = world.conveyor(A);
        final ChainConveyorBlockEntity second = world.conveyor(b);
        world.hold(Items.IRON_NUGGET, 64);
        final int cost = cost(ConnectorType.IRON, b.subtract(A));

        world.click(A);
        // Aiming at b only sets the blueprint requirement to the iron cost and links nothing.
        ChainConveyorConnectionHandler.clientTick(world.level, world.player, b);
        assertEquals(cost, BlueprintOverlayRenderer.chainRequirement.getCount());
        assertTrue(BlueprintOverlayRenderer.chainRequirement.is(Items.IRON_NUGGET));
        assertTrue(first.connections.isEmpty(), "aiming links nothing");

        world.click(b);
        assertTrue(first.connections.contains(b.subtract(A)));
        assertTrue(second.connections.contains(A.subtract(b)));
        // Both ends record IRON, each under its own offset toward the other.
        assertEquals(Map.of(b.subtract(A), ConnectorType.IRON), world.types(A));
        assertEquals(Map.of(A.subtract(b), ConnectorType.IRON), world.types(b));
        // A survival player pays the cost out of the held stack.
        assertEquals(64 - cost, world.player.getInventory().countItem(Items.IRON_NUGGET));
    }

    /**
     * One failing case: the expected status key, the item and count held, the second conveyor
     * clicked, and the setup that causes the failure.
     */
    private record Failure(String key, Item item, int count, BlockPos second, Consumer<TestWorld> setup) {
    }

    @Test
    void eachFailedClientCheckShowsItsRedStatusAndLinksNothing() {
        final BlockPos far = A.offset(40, 0, 0);
        final BlockPos near = A.offset(20, 0, 0);
        final List<Failure> failures = List.of(
                // 40 blocks is within iron's 64 but past rope's 32.
                new Failure("too_far", Items.LEAD, 64, far, w -> w.conveyor(far)),
                new Failure("too_close", Items.IRON_NUGGET, 64, A.offset(2, 0, 0), w -> w.conveyor(A.offset(2, 0, 0))),
                new Failure("cannot_connect_vertically", Items.IRON_NUGGET, 64, A.offset(1, 5, 0), w -> w.conveyor(A.offset(1, 5, 0))),
                new Failure("too_steep", Items.IRON_NUGGET, 64, A.offset(3, 4, 0), w -> w.conveyor(A.offset(3, 4, 0))),
                new Failure("blocks_invalid", Items.IRON_NUGGET, 64, near,
                        w -> w.level.setBlockAndUpdate(near, new Block().defaultBlockState())),
                new Failure("cannot_add_more_connections", Items.IRON_NUGGET, 64, near, w -> {
                    // Near first gets four links, to conveyors 5, 10, 15 and 20 blocks south,
                    // before A tries to add one more.
                    w.conveyor(near);
                    for (int i = 1; i <= 4; i++) {
                        w.conveyor(near.offset(0, 0, 5 * i));
                        w.be(near).addConnectionTo(near.offset(0, 0, 5 * i));
                    }
                }),
                new Failure("already_connected", Items.IRON_NUGGET, 64, near, w -> {
                    // A and near are already linked both ways, which is why this case expects A to
                    // keep one connection.
                    w.conveyor(near).addConnectionTo(A);
                    w.be(A).addConnectionTo(near);
                }),
                new Failure("not_enough_chains", Items.IRON_NUGGET, 3, near, w -> w.conveyor(near)));

        for (final Failure failure : failures) {
            // Each case gets a new world, so no link, item or selection from an earlier case
            // carries over.
            final TestWorld w = new TestWorld();
            w.conveyor(A);
            failure.setup().accept(w);
            w.hold(failure.item(), failure.count());
            w.click(A);
            w.click(failure.second());
            // The status is read before clearSelection replaces it with the selection_cleared
            // message.
            final Component shown = w.status();
            w.clearSelection(A);

            assertEquals(new Component("create.chain_conveyor." + failure.key(), ChatFormatting.RED), shown, failure.key());
            // A failed check takes no items.
            assertEquals(failure.count(), w.player.getInventory().countItem(failure.item()), failure.key());
            final int expectedLinks = failure.key().equals("already_connected") ? 1 : 0;
            assertEquals(expectedLinks, w.be(A).connections.size(), failure.key());
        }
    }

    @Test
    void sneakingClearsTheSelection() {
        final BlockPos b = A.offset(20, 0, 0);
        world.conveyor(A);
        world.conveyor(b);
        world.hold(Items.IRON_NUGGET, 64);

        world.click(A);
        // A sneak-click on any conveyor clears the selection that was started on A.
        world.clearSelection(b);
        assertEquals("create.chain_conveyor.selection_cleared", world.status().getString());

        // With the selection gone this click selects b instead of linking it.
        world.click(b);
        assertTrue(world.be(b).connections.isEmpty());
        world.clearSelection(b);
    }

    @Test
    void diamondsAreNeverShorterThanCreatesOwnLimitButRopesAre(@TempDir final Path config) throws IOException {
        // Both limits are set to 10 blocks; the rope respects its limit, while diamond still links
        // at 20.
        TestWorld.loadConfig(config, "maxChainLength = 10\nmaxRopeLength = 10\n");
        final BlockPos b = A.offset(20, 0, 0);
        world.conveyor(A);
        world.conveyor(b);

        world.hold(Items.LEAD, 64);
        world.click(A);
        world.click(b);
        assertEquals("create.chain_conveyor.too_far", world.status().getString());
        // The rope failure left A selected, so it is cleared before the diamond attempt.
        world.clearSelection(A);

        world.hold(Items.DIAMOND, 64);
        world.click(A);
        world.click(b);
        assertEquals(ConnectorType.DIAMOND, world.types(A).get(b.subtract(A)));
    }

    @Test
    void theServerWidensThePacketRangeForTheItemsType() {
        // 60 blocks: past Create's own 32 + 16 from where the player stands, within iron's 64 + 16.
        final BlockPos b = A.offset(60, 0, 0);
        world.conveyor(A);
        world.conveyor(b);
        world.hold(Items.IRON_NUGGET, 64);

        // sendLink puts the player at b, so the range is measured from about 60 blocks away from
        // A.
        world.sendLink(A, b, world.player.getMainHandItem(), true);

        assertTrue(world.be(A).connections.contains(b.subtract(A)));
        assertEquals(ConnectorType.IRON, world.types(b).get(A.subtract(b)));
    }

    @Test
    void theServerTakesNothingWithoutEnoughItemsAndNothingFromACreativePlayer() {
        final BlockPos b = A.offset(20, 0, 0);
        world.conveyor(A);
        world.conveyor(b);
        // Two gold nuggets are fewer than the cost of a 20-block gold link.
        world.hold(Items.GOLD_NUGGET, 2);

        // Without enough items the server makes no link on either end and takes nothing.
        world.sendLink(A, b, world.player.getMainHandItem(), true);
        assertTrue(world.be(A).connections.isEmpty());
        assertTrue(world.be(b).connections.isEmpty());
        assertEquals(2, world.player.getInventory().countItem(Items.GOLD_NUGGET));

        world.player.setGameMode(GameType.CREATIVE);
        // In creative mode the same packet links and records GOLD, and the two nuggets are left as
        // they were.
        world.sendLink(A, b, world.player.getMainHandItem(), true);
        assertTrue(world.be(A).connections.contains(b.subtract(A)));
        assertEquals(ConnectorType.GOLD, world.types(A).get(b.subtract(A)));
        assertEquals(2, world.player.getInventory().countItem(Items.GOLD_NUGGET));
    }
}
