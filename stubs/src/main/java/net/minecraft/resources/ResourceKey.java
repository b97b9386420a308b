package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceKey: the id of an entry, such as a dimension. */
public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(final ResourceLocation location) {
        return new ResourceKey<>(location);
    }
}
