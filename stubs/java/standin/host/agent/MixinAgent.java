// Part of the stand-in host: the loader's class transformation. A java agent that boots Mixin with the host's
// Mixin service, adds the mod's mixin configs (from META-INF/neoforge.mods.toml), moves Mixin to the DEFAULT
// phase and transforms every class the application class loader defines.
package standin.host.agent;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    private static final List<String> SKIPPED = List.of("java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "org/slf4j/", "org/junit/", "org/apache/", "kotlin/", "com/google/", "io/netty/",
            "com/electronwill/", "org/joml/", "standin/host/agent/");
    private static IMixinTransformer transformer;

    private MixinAgent() {}

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = HostMixinService.transformerFactory().createTransformer();
        instrumentation.addTransformer(new Transformer());
    }

    /** The mixin configs every mods.toml on the class path names. */
    private static List<String> mixinConfigs() throws Exception {
        List<String> configs = new java.util.ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                Config toml = new TomlParser().parse(reader);
                List<Config> mixins = toml.getOrElse("mixins", List.of());
                for (Config mixin : mixins) configs.add(mixin.get("config"));
            }
        }
        return configs;
    }

    private static final class Transformer implements ClassFileTransformer {
        @Override public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                ProtectionDomain domain, byte[] bytes) {
            if (className == null || redefined != null || loader != ClassLoader.getSystemClassLoader()) return null;
            for (String prefix : SKIPPED) if (className.startsWith(prefix)) return null;
            try {
                String name = className.replace('/', '.');
                byte[] result = transformer.transformClassBytes(name, name, bytes);
                return result == bytes ? null : result;
            } catch (Throwable failure) {
                // The JVM drops exceptions thrown here, which would leave the class untransformed.
                System.err.println("Mixin could not transform " + className + ":");
                failure.printStackTrace();
                Runtime.getRuntime().halt(70);
                return null;
            }
        }
    }
}
