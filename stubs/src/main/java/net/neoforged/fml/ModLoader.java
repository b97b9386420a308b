package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.Bootstrap;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.ModFiles;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Stand-in for NeoForge's mod loading. loadMods boots the game's registries and, for each mod
 * file's [[mods]] entry, constructs the class marked @Mod with that id, handing it a real event bus
 * and a container; loadServerConfigs loads a world's serverconfig files into the SERVER specs the
 * mods registered. The mixins the mod files name are applied by MixinAgent as classes load.
 */
public final class ModLoader {
    private static final String MOD_ANNOTATION = Type.getDescriptor(Mod.class);
    private static List<ModContainer> mods;

    private ModLoader() {
    }

    /** Loads every mod once per run, as the game does at start-up, and answers their containers. */
    public static synchronized List<ModContainer> loadMods() {
        if (mods != null) {
            return mods;
        }
        Bootstrap.bootStrap();
        final List<ModContainer> loaded = new ArrayList<>();
        for (final URL file : ModFiles.find()) {
            final Map<String, String> modClasses = modClasses(file);
            for (final Config mod : ModFiles.entries(ModFiles.read(file), "mods")) {
                final String modId = mod.get("modId");
                final String className = modClasses.get(modId);
                if (className == null) {
                    throw new IllegalStateException("No @Mod class for " + modId + " beside " + file);
                }
                final ModContainer container = new ModContainer(modId);
                final IEventBus modBus = BusBuilder.builder().build();
                try {
                    Class.forName(className).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct mod " + modId, e);
                }
                loaded.add(container);
            }
        }
        mods = List.copyOf(loaded);
        return mods;
    }

    /**
     * Loads worldDir/serverconfig/[modid]-server.toml into each registered SERVER spec. A missing
     * file gives every value its default.
     */
    public static void loadServerConfigs(final Path worldDir) {
        for (final ModContainer mod : loadMods()) {
            for (final ModConfig config : mod.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) {
                    continue;
                }
                final Path file = worldDir.resolve("serverconfig").resolve(config.getFileName());
                try {
                    config.getSpec().acceptConfig(Files.exists(file) ? ModFiles.read(file.toUri().toURL()) : null);
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    /**
     * The @Mod classes, by mod id, in the jar or folder that holds the mod file. Classes are read,
     * not loaded, so no class is loaded before its mixins can apply.
     */
    private static Map<String, String> modClasses(final URL modFile) {
        final Map<String, String> classes = new HashMap<>();
        try {
            final URI uri = modFile.toURI();
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.newFileSystem(uri, Map.of());
                } catch (final FileSystemAlreadyExistsException alreadyOpen) {
                    // Opened by an earlier look; Path.of finds it.
                }
            }
            final Path root = Path.of(uri).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (final Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    final ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                    if (node.visibleAnnotations == null) {
                        continue;
                    }
                    for (final AnnotationNode annotation : node.visibleAnnotations) {
                        if (annotation.desc.equals(MOD_ANNOTATION)) {
                            // values holds name, value pairs; @Mod has only "value".
                            classes.put((String) annotation.values.get(1), node.name.replace('/', '.'));
                        }
                    }
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        } catch (final URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return classes;
    }
}
