package net.minecraft.server;

import java.util.Objects;

import net.minecraft.world.item.Items;

/** Stand-in for Minecraft's Bootstrap: fills the built-in registries before mods load. */
public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        // Reading a field of Items runs its initialiser, which registers every vanilla item.
        Objects.requireNonNull(Items.CHAIN);
    }
}
