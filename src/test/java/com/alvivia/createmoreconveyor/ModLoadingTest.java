/*
 * Checks that loading the mods registers this mod with a server config and that values from a
 * world's serverconfig file reach ConnectorType. It also checks that out-of-range values and a
 * deleted file fall back to the defaults, and that conveyor block entities carry the connector
 * storage. The @TempDir world folder is new for each test, so config files never carry over from
 * one to another.
 */
package com.alvivia.createmoreconveyor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvivia.createmoreconveyor.content.connector.ChainConveyorConnectorStorage;
import com.alvivia.createmoreconveyor.content.items.ConnectorType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModLoadingTest {
    @TempDir
    Path world;

    @Test
    void loaderConstructsTheModAppliesItsMixinsAndLoadsTheWorldConfig() throws IOException {
        assertTrue(ModLoader.loadMods().stream().anyMatch(mod -> mod.getModId().equals(CreateMoreConveyor.ID)
                && mod.getConfigs().stream().anyMatch(config -> config.getType() == ModConfig.Type.SERVER)));

        TestWorld.loadConfig(world, "maxIronLength = 10\nironCostMultiplier = 2.0\n");

        assertEquals(10, ConnectorType.IRON.configuredMaxRange());
        // With the multiplier at 2.0, a chain cost of 3 becomes 6 iron nuggets.
        assertEquals(6, ConnectorType.IRON.costFor(3));
        assertInstanceOf(ChainConveyorConnectorStorage.class, new TestWorld().conveyor(TestWorld.A));
    }

    @Test
    void aValueOutOfRangeOrAMissingFileGivesTheDefault() throws IOException {
        // Both values are out of range, so each falls back to its default: 64 blocks for iron and
        // a multiplier of 1.5 for gold.
        TestWorld.loadConfig(world, "maxIronLength = 500\ngoldCostMultiplier = 9.0\n");
        assertEquals(64, ConnectorType.IRON.configuredMaxRange());
        assertEquals(2, ConnectorType.GOLD.costFor(1), "the default multiplier 1.5 rounds 1.5 up");

        TestWorld.loadConfig(world, "maxIronLength = 10\n");
        // After the file is deleted, reloading gives the default 64 again, even though 10 had just
        // been loaded.
        Files.delete(world.resolve("serverconfig/createmoreconveyor-server.toml"));
        ModLoader.loadServerConfigs(world);
        assertEquals(64, ConnectorType.IRON.configuredMaxRange());
    }
}
