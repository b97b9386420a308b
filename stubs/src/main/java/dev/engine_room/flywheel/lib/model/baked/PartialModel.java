package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Flywheel's PartialModel: a model drawn apart from its block, by id. */
public record PartialModel(ResourceLocation modelLocation) {
    public static PartialModel of(final ResourceLocation modelLocation) {
        return new PartialModel(modelLocation);
    }
}
