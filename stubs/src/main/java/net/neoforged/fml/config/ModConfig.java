package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Stand-in for NeoForge's ModConfig: a registered spec, its kind and its file name. */
public final class ModConfig {
    /** SERVER configs are loaded per world, from the world's serverconfig folder. */
    public enum Type {
        SERVER;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final String fileName;

    public ModConfig(final Type type, final ModConfigSpec spec, final String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }
}
