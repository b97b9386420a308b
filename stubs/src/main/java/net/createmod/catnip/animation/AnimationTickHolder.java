package net.createmod.catnip.animation;

import net.minecraft.world.level.LevelAccessor;

/** Stand-in for Catnip's AnimationTickHolder: the client's tick count that animations follow. */
public final class AnimationTickHolder {
    private static int ticks;

    private AnimationTickHolder() {
    }

    public static void tick() {
        ticks++;
    }

    public static float getRenderTime(final LevelAccessor level) {
        return ticks;
    }
}
