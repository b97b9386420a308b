/*
 * Entry point for the add-on: it logs that loading started and registers the server-side config
 * spec with the mod container. id() builds resource locations in the add-on's namespace, which the
 * renderer uses for its strip texture paths.
 */
package com.alvivia.createmoreconveyor;

import com.alvivia.createmoreconveyor.config.CmcConfigs;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Mod entrypoint. */
@Mod(CreateMoreConveyor.ID)
public final class CreateMoreConveyor {
    public static final String ID = "createmoreconveyor";
    private static final Logger LOGGER = LoggerFactory.getLogger(ID);

    public CreateMoreConveyor(final IEventBus modEventBus, final ModContainer container) {
        LOGGER.info("Loading {}", ID);
        container.registerConfig(ModConfig.Type.SERVER, CmcConfigs.SERVER_SPEC);
    }

    public static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath(ID, path);
    }
}
