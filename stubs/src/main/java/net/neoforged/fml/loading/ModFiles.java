package net.neoforged.fml.loading;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for NeoForge's mod file discovery: every META-INF/neoforge.mods.toml on the class
 * path is a mod file, read with the served TOML reader.
 */
public final class ModFiles {
    public static final String MODS_TOML = "META-INF/neoforge.mods.toml";

    private ModFiles() {
    }

    public static List<URL> find() {
        try {
            return Collections.list(ClassLoader.getSystemClassLoader().getResources(MODS_TOML));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Config read(final URL file) {
        try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
            return new TomlParser().parse(reader);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The entries of a mods.toml table array, such as [[mods]] or [[mixins]]; none when absent. */
    public static List<Config> entries(final Config modsToml, final String tableArray) {
        final List<Config> entries = modsToml.get(tableArray);
        return entries == null ? List.of() : entries;
    }

    /** The mixin config names of every mod's [[mixins]] entries. */
    static List<String> mixinConfigs() {
        final List<String> configs = new ArrayList<>();
        for (final URL file : find()) {
            for (final Config mixin : entries(read(file), "mixins")) {
                configs.add(mixin.get("config"));
            }
        }
        return configs;
    }
}
