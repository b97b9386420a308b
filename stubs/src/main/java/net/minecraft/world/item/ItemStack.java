package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/** Stand-in for Minecraft's ItemStack: an item and a count. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(final Item item) {
        this(item, 1);
    }

    public ItemStack(final Item item, final int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItem(final ItemStack a, final ItemStack b) {
        return a.item == b.item;
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void grow(final int amount) {
        count += amount;
    }

    public void shrink(final int amount) {
        count -= amount;
    }

    /**
     * Fixed at 64 for every item here, whereas the game takes the limit from the item's data.
     */
    public int getMaxStackSize() {
        return 64;
    }

    public boolean is(final Item other) {
        return !isEmpty() && item == other;
    }

    public boolean is(final TagKey<Item> tag) {
        return !isEmpty() && BuiltInRegistries.ITEM.isInTag(item, tag);
    }

    public ItemStack copyWithCount(final int newCount) {
        return new ItemStack(item, newCount);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + item;
    }
}
