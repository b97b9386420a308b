package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's vanilla items, registered when the class loads. */
public final class Items {
    public static final Item CHAIN = register("chain");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item DIAMOND = register("diamond");
    public static final Item EMERALD = register("emerald");
    public static final Item LEAD = register("lead");
    public static final Item STICK = register("stick");

    private Items() {
    }

    /**
     * These Items have no properties, whereas the game builds each from Item.Properties.
     */
    private static Item register(final String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), new Item());
    }
}
