// Stand-in (stubs/) for the game's mod loader. It reads each fabric.mod.json on the class path and
// in the jars of the game folder's mods/, applies the mixins that its mixin configs list, and then
// calls every main entrypoint. A mixin is applied by calling its @Inject(at = @At("HEAD")) handlers
// from the stand-in method they aim at (callInjectors), not by rewriting classes.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new HashMap<>();
    /** Handlers by "target class#method". */
    private final Map<String, List<Method>> injectors = new HashMap<>();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The folder the server runs in. */
    public Path getGameDir() {
        return Path.of("").toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public void loadMods() throws Exception {
        List<URL> jars = new ArrayList<>();
        Path modsDir = getGameDir().resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(f -> f.toString().endsWith(".jar")).toList()) jars.add(jar.toUri().toURL());
            }
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), FabricLoader.class.getClassLoader());
        List<ModInitializer> initializers = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = readJson(url.openStream());
            String version = mod.get("version").getAsString();
            mods.put(mod.get("id").getAsString(), new ModContainer(new ModMetadata(new Version(version))));
            for (JsonElement config : array(mod, "mixins")) applyMixins(loader, config.getAsString());
            JsonObject entrypoints = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            for (JsonElement main : array(entrypoints, "main")) {
                initializers.add((ModInitializer) loader.loadClass(main.getAsString()).getDeclaredConstructor().newInstance());
            }
            System.out.println("Loaded mod " + mod.get("id").getAsString() + " " + version);
        }
        for (ModInitializer initializer : initializers) initializer.onInitialize();
    }

    private void applyMixins(ClassLoader loader, String configName) throws Exception {
        JsonObject config = readJson(loader.getResourceAsStream(configName));
        // Only the config's "mixins" list is read; real Mixin configs may also list "server" and
        // "client" mixins, which this stub ignores.
        for (JsonElement name : array(config, "mixins")) {
            String className = config.get("package").getAsString() + "." + name.getAsString();
            ClassNode node = new ClassNode();
            try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            }
            Class<?> mixin = loader.loadClass(className);
            // @Mixin is kept in the class file only, so its targets are read from there.
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (!annotation.desc.equals(Type.getDescriptor(Mixin.class))) continue;
                for (Object target : (List<?>) annotation.values.get(annotation.values.indexOf("value") + 1)) {
                    for (Method handler : mixin.getDeclaredMethods()) {
                        Inject inject = handler.getAnnotation(Inject.class);
                        // Only HEAD injections are registered here; real Mixin also applies other
                        // injection points, such as RETURN, which this stub skips.
                        if (inject == null || !inject.at()[0].value().equals("HEAD")) continue;
                        for (String method : inject.method()) {
                            injectors.computeIfAbsent(((Type) target).getClassName() + "#" + method, k -> new ArrayList<>()).add(handler);
                        }
                    }
                }
            }
        }
    }

    /**
     * Calls each handler injected at the head of target's method with the method's arguments and a
     * CallbackInfo, after filling the handler's @Shadow fields from target. Returns true when one
     * cancelled, so that the method skips its own body.
     */
    public boolean callInjectors(Object target, String method, Object... args) {
        try {
            // Handlers are looked up by the object's exact runtime class, so a subclass instance
            // misses them, unlike real Mixin, where the injected code is part of the target method
            // itself.
            for (Method handler : injectors.getOrDefault(target.getClass().getName() + "#" + method, List.of())) {
                Object mixin = handler.getDeclaringClass().getDeclaredConstructor().newInstance();
                for (Field shadow : handler.getDeclaringClass().getDeclaredFields()) {
                    if (!shadow.isAnnotationPresent(Shadow.class)) continue;
                    Field field = target.getClass().getDeclaredField(shadow.getName());
                    field.setAccessible(true);
                    shadow.setAccessible(true);
                    // Each @Shadow field of a new mixin instance gets a copy of the target's
                    // value, so a write from the handler never reaches the target, unlike real
                    // Mixin, where shadow fields are the target's own fields.
                    shadow.set(mixin, field.get(target));
                }
                CallbackInfo ci = new CallbackInfo(method, handler.getAnnotation(Inject.class).cancellable());
                Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
                handlerArgs[args.length] = ci;
                handler.setAccessible(true);
                handler.invoke(mixin, handlerArgs);
                if (ci.isCancelled()) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    private static JsonObject readJson(InputStream in) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
    }
}
