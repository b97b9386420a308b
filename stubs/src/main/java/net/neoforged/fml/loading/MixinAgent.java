package net.neoforged.fml.loading;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for NeoForge's mixin start-up: a Java agent (-javaagent:cmc-stubs.jar) that applies,
 * with the real Mixin library, the mixin configs that the mods' META-INF/neoforge.mods.toml
 * files name, on the client side (single player holds both sides), as classes load.
 */
public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
        "org/objectweb/asm/", "net/neoforged/fml/loading/"};

    private final IMixinTransformer transformer;

    private MixinAgent(final IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(final String args, final Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        // Configs must be added before the transformer first runs, or they are never selected.
        for (final String config : ModFiles.mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Configs are registered in the DEFAULT phase and only selected once it is current; the
        // phase change is package-private in Mixin.
        final Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        final IMixinTransformer transformer = StandInMixinService.transformer();
        // Selects and prepares every config now, so a broken mixin stops the start-up.
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), Object.class.getName());
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    @Override
    public byte[] transform(final ClassLoader loader, final String name, final Class<?> redefined,
                            final ProtectionDomain domain, final byte[] bytes) {
        if (loader == null || redefined != null || name == null) {
            return null;
        }
        for (final String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return null;
            }
        }
        try {
            final String dotted = name.replace('/', '.');
            final byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
            return result == bytes ? null : result;
        } catch (final Throwable failure) {
            // The JVM ignores a transformer's exception and would load the class without its
            // mixins; an invalid class makes the failure show where the class is first used.
            failure.printStackTrace();
            return new byte[] {0};
        }
    }
}
