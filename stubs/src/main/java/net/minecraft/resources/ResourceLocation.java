package net.minecraft.resources;

/** Stand-in for Minecraft's ResourceLocation: a namespace and a path, written namespace:path. */
public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation fromNamespaceAndPath(final String namespace, final String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(final String path) {
        return new ResourceLocation("minecraft", path);
    }

    /** "create:zinc_nugget", or "stick" in the minecraft namespace. */
    public static ResourceLocation parse(final String id) {
        final int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
