package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Minecraft's player inventory: 36 slots, the selected one held in hand. */
public class Inventory {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(36, ItemStack.EMPTY));
    public int selected;
    private final Player player;

    public Inventory(final Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public void setItem(final int slot, final ItemStack stack) {
        items.set(slot, stack);
    }

    public int countItem(final Item item) {
        int count = 0;
        for (final ItemStack stack : items) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Fills stacks of the same item, then empty slots; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(final ItemStack stack, final boolean sendPacket) {
        // This stub fills slots in index order, so an earlier empty slot takes items ahead of a
        // later partial stack, whereas the game tops up partial stacks first, starting with the
        // held slot; sendPacket is ignored.
        for (int slot = 0; slot < items.size() && !stack.isEmpty(); slot++) {
            ItemStack held = items.get(slot);
            if (held.isEmpty()) {
                held = stack.copyWithCount(0);
                items.set(slot, held);
            }
            if (ItemStack.isSameItem(held, stack)) {
                final int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        if (!stack.isEmpty()) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.position().x, player.position().y,
                    player.position().z, stack));
        }
    }
}
