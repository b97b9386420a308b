/*
 * Follows a link's connector type from creation to removal: unlinking by packet, saving to and
 * reading from NBT, breaking a linked conveyor, dropping the cost when the link has no points, and
 * sneak-wrenching. link adds the other conveyor and links it to A with 64 of an item through the
 * server packet. It then empties the hand, so any item the player holds afterwards came back as a
 * refund. Expected amounts come from cost, which applies a type's cost rule to Create's chain cost
 * for the offset. drops reads every entity in the level as an ItemEntity, so it is only called
 * while the level holds nothing but dropped items.
 */
package com.alvivia.createmoreconveyor;

import static com.alvivia.createmoreconveyor.TestWorld.A;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlock;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class LinkLifecycleTest {
    /**
     * B lies 20 blocks east of A and C lies 20 blocks south, so links to them have different
     * offsets and can carry different types.
     */
    private static final BlockPos B = A.offset(20, 0, 0);
    private static final BlockPos C = A.offset(0, 0, 20);

    private final TestWorld world = new TestWorld();

    /**
     * Converts Create's chain count for the offset into this type's item count, the amount charged
     * on linking and handed back on removal.
     */
    private static int cost(final ConnectorType type, final BlockPos offset) {
        return type.costFor(ChainConveyorBlockEntity.getChainCost(offset));
    }

    /** Links A to the other conveyor with 64 of the item, leaving the player's hand empty. */
    private void link(final BlockPos other, final Item item) {
        world.conveyor(other);
        world.hold(item, 64);
        world.sendLink(A, other, world.player.getMainHandItem(), true);
        // Emptying slot 0 means any later inventory count can only be a refund.
        world.player.getInventory().setItem(0, ItemStack.EMPTY);
        // Each test that uses link stops here if the link was not made.
        assertTrue(world.be(A).connections.contains(other.subtract(A)));
    }

    private List<ItemStack> drops() {
        return world.level.entities.stream().map(entity -> ((ItemEntity) entity).getItem()).toList();
    }

    @Test
    void unlinkingRefundsTheStoredTypePlaysTheBreakAndForgetsBothTypes() {
        world.conveyor(A);
        link(B, Items.IRON_NUGGET);

        // The disconnect packet carries an empty stack, so the refund is chosen by the type stored
        // on the link, not by what the player holds.
        world.sendLink(A, B, ItemStack.EMPTY, false);

        // The refund is the link's cost in iron nuggets, with no chains handed back.
        assertEquals(cost(ConnectorType.IRON, B.subtract(A)), world.player.getInventory().countItem(Items.IRON_NUGGET));
        assertEquals(0, world.player.getInventory().countItem(Items.CHAIN));
        assertEquals(List.of(SoundEvents.CHAIN_BREAK), world.level.playedSounds);
        // The latest client update names the removed link's offset under DestroyEffect.
        final CompoundTag sent = world.level.clientUpdates.get(world.level.clientUpdates.size() - 1);
        assertEquals(B.subtract(A), NbtUtils.readBlockPos(sent, "DestroyEffect").orElseThrow());
        assertTrue(world.be(A).connections.isEmpty() && world.be(B).connections.isEmpty());
        // Both ends forget the type along with the connection.
        assertTrue(world.types(A).isEmpty() && world.types(B).isEmpty());
        assertTrue(world.level.entities.isEmpty(), "the refund is not dropped as well");
    }

    @Test
    void aLinksTypeIsSavedReadBackAndForgottenWithTheLink() {
        world.conveyor(A);
        link(B, Items.GOLD_NUGGET);
        final CompoundTag saved = new CompoundTag();
        // Saving writes one ConnectorTypes entry for each typed link, with the type by its enum
        // name.
        world.be(A).write(saved, null, false);

        final ListTag entries = saved.getList("ConnectorTypes", Tag.TAG_COMPOUND);
        assertEquals(1, entries.size());
        assertEquals("GOLD", ((CompoundTag) entries.get(0)).getString("Type"));

        // A conveyor 10 blocks higher reads the tag, which shows offsets are stored relative to
        // the block and come back unchanged at another position.
        final ChainConveyorBlockEntity loaded = world.conveyor(A.offset(0, 10, 0));
        loaded.read(saved, null, false);
        assertEquals(Map.of(B.subtract(A), ConnectorType.GOLD), ((ChainConveyorConnectorStorage) loaded).cmc$getAllConnectorTypes());

        // Removing the connection drops its type, and a conveyor with no types writes no
        // ConnectorTypes list at all.
        world.be(A).removeConnectionTo(B);
        assertTrue(world.types(A).isEmpty());
        final CompoundTag resaved = new CompoundTag();
        world.be(A).write(resaved, null, false);
        assertFalse(resaved.contains("ConnectorTypes", Tag.TAG_LIST));
    }

    @Test
    void readingSkipsUnlinkedOffsetsChainAndUnknownNamesAndReadsCableAsIron() {
        final ChainConveyorBlockEntity be = world.conveyor(A);
        final BlockPos cable = new BlockPos(10, 0, 0);
        final BlockPos chain = new BlockPos(0, 0, 10);
        final BlockPos unknown = new BlockPos(-10, 0, 0);
        for (final BlockPos linked : List.of(cable, chain, unknown)) {
            be.addConnectionTo(A.offset(linked));
        }
        final CompoundTag saved = new CompoundTag();
        // Writing first gives a tag holding the three connections, so read restores them together
        // with the hand-built type list below.
        be.write(saved, null, false);
        final ListTag entries = new ListTag();
        entries.add(entry(cable, "CABLE"));
        entries.add(entry(chain, "CHAIN"));
        entries.add(entry(unknown, "VELVET"));
        // The result keeps only cable, read as IRON: CHAIN is not stored, VELVET is not a known
        // type, and the ROPE offset (0, 0, -10) has no connection.
        entries.add(entry(new BlockPos(0, 0, -10), "ROPE"));
        saved.put("ConnectorTypes", entries);

        be.read(saved, null, false);

        assertEquals(Map.of(cable, ConnectorType.IRON), ((ChainConveyorConnectorStorage) be).cmc$getAllConnectorTypes());
    }

    /**
     * Builds an entry in the saved layout: the offset as a block position under Offset and the
     * type name under Type.
     */
    private static CompoundTag entry(final BlockPos offset, final String type) {
        final CompoundTag entry = new CompoundTag();
        entry.put("Offset", NbtUtils.writeBlockPos(offset));
        entry.putString("Type", type);
        return entry;
    }

    @Test
    void breakingALinkedConveyorDropsTheConnectorItemsAlongTheLink() {
        world.conveyor(A);
        link(B, Items.IRON_NUGGET);

        // Breaking with drops on pops the connector items for each of A's links.
        world.level.destroyBlock(A, true);

        final List<ItemStack> drops = drops();
        assertTrue(drops.stream().allMatch(stack -> stack.is(Items.IRON_NUGGET)), drops.toString());
        assertEquals(cost(ConnectorType.IRON, B.subtract(A)), drops.stream().mapToInt(ItemStack::getCount).sum());
        // Every drop lies east of A's center, between A and B, instead of at the block.
        assertTrue(world.level.entities.stream().allMatch(entity -> entity.position().x > A.getX() + 0.5),
                "dropped along the link, not at the block");
        assertTrue(world.be(B).connections.isEmpty());
        // The far end loses both the connection and its stored type.
        assertTrue(world.types(B).isEmpty());
    }

    @Test
    void withoutPointsAlongTheLinkTheCostPopsAtTheBlockInStacksOf64() {
        final ChainConveyorBlockEntity be = world.conveyor(A);
        // Not linked, so the link has no points; 100 blocks at a multiplier of 1.5 costs 60 nuggets.
        final BlockPos offset = new BlockPos(100, 0, 0);
        ((ChainConveyorConnectorStorage) be).cmc$setConnectorType(offset, ConnectorType.GOLD);
        // At 250 blocks the gold cost is more than 64, so the drops have to be split into stacks.
        final BlockPos longer = new BlockPos(250, 0, 0);
        ((ChainConveyorConnectorStorage) be).cmc$setConnectorType(longer, ConnectorType.GOLD);

        // The type is set without adding a connection, so the link has no points along it; with
        // drops off, this removal pops nothing.
        be.chainDestroyed(offset, false, false);
        assertTrue(world.level.entities.isEmpty(), "nothing without drops");

        // With drops on, the whole cost pops at A in stacks of at most 64.
        be.chainDestroyed(longer, true, false);
        final List<ItemStack> drops = drops();
        final int total = cost(ConnectorType.GOLD, longer);
        assertEquals(total, drops.stream().mapToInt(ItemStack::getCount).sum());
        assertTrue(total > 64 && drops.stream().allMatch(stack -> stack.is(Items.GOLD_NUGGET) && stack.getCount() <= 64));
        for (final Entity entity : world.level.entities) {
            assertEquals(A, entity.blockPosition());
        }
    }

    @Test
    void sneakWrenchingHandsASurvivalPlayerEachLinksConnectorItemsAndNoChains() {
        world.conveyor(A);
        link(B, Items.IRON_NUGGET);
        link(C, Items.LEAD);
        final ChainConveyorBlock block = (ChainConveyorBlock) world.level.getBlockState(A).getBlock();

        // Sneak-wrenching removes A, gives each link's cost back in its own item, pops nothing,
        // and clears the links on B and C.
        block.onSneakWrenched(world.level.getBlockState(A), new UseOnContext(world.level, world.player, A));

        assertEquals(cost(ConnectorType.IRON, B.subtract(A)), world.player.getInventory().countItem(Items.IRON_NUGGET));
        assertEquals(cost(ConnectorType.ROPE, C.subtract(A)), world.player.getInventory().countItem(Items.LEAD));
        assertEquals(0, world.player.getInventory().countItem(Items.CHAIN));
        assertTrue(world.level.entities.isEmpty(), "the broken block drops nothing");
        assertNull(world.level.getBlockEntity(A));
        assertTrue(world.be(B).connections.isEmpty() && world.be(C).connections.isEmpty());
    }

    @Test
    void sneakWrenchingAsACreativePlayerHandsBackNothing() {
        world.conveyor(A);
        link(B, Items.IRON_NUGGET);
        // In creative mode the same wrench removes the block but hands back nothing and drops
        // nothing.
        world.player.setGameMode(GameType.CREATIVE);
        final ChainConveyorBlock block = (ChainConveyorBlock) world.level.getBlockState(A).getBlock();

        block.onSneakWrenched(world.level.getBlockState(A), new UseOnContext(world.level, world.player, A));

        // Every inventory slot is empty: there is no refund in any item.
        assertTrue(world.player.getInventory().items.stream().allMatch(ItemStack::isEmpty));
        assertTrue(world.level.entities.isEmpty());
        assertNull(world.level.getBlockEntity(A));
    }
}
