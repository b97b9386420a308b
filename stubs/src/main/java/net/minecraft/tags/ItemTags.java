package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's item tags, with NeoForge's create helper. */
public final class ItemTags {
    private ItemTags() {
    }

    public static TagKey<Item> create(final ResourceLocation id) {
        return new TagKey<>(id);
    }
}
