package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/** Stand-in for Minecraft's Item: an identity in the item registry; every stack holds up to 64. */
public class Item {
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
