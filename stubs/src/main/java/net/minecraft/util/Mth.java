package net.minecraft.util;

/** Stand-in for Minecraft's Mth math helpers. */
public final class Mth {
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);
    public static final float RAD_TO_DEG = 180.0F / (float) Math.PI;

    private Mth() {
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(final double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * This stub gives the exact Math.atan2, whereas the game's Mth.atan2 approximates from a
     * lookup table.
     */
    public static double atan2(final double y, final double x) {
        return Math.atan2(y, x);
    }
}
