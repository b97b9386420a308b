package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

/**
 * Stand-in for Flywheel's VisualizationManager. Whether a world supports visualization is a host
 * switch; off by default, as with no Flywheel backend.
 */
public final class VisualizationManager {
    public static boolean backendOn;

    private VisualizationManager() {
    }

    public static boolean supportsVisualization(final LevelAccessor level) {
        return backendOn;
    }
}
