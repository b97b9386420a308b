package net.minecraft.core;

/** Stand-in for Minecraft's registry lookups handed to saving and loading; nothing reads them here. */
public interface HolderLookup {
    interface Provider {
    }
}
