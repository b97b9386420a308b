package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's sounds; the chain-break sound alone is played. */
public final class SoundEvents {
    public static final SoundEvent CHAIN_BREAK = new SoundEvent(ResourceLocation.withDefaultNamespace("block.chain.break"));

    private SoundEvents() {
    }
}
