package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's TagKey: the id of a tag; its entries are bound on the registry. */
public record TagKey<T>(ResourceLocation location) {
}
