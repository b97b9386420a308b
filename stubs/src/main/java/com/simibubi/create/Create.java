package com.simibubi.create;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

/**
 * Stand-in for Create's mod class, loaded by the stand-in loader like any mod. It registers the
 * Create items the add-on looks up: the copper, brass and zinc nuggets.
 */
@Mod(Create.ID)
public class Create {
    public static final String ID = "create";

    public Create(final IEventBus modEventBus, final ModContainer container) {
        for (final String metal : new String[] {"copper", "brass", "zinc"}) {
            Registry.register(BuiltInRegistries.ITEM, asResource(metal + "_nugget"), new Item());
        }
    }

    public static ResourceLocation asResource(final String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}
