// Stand-in for the Fabric Loader (not served by any registry): the builtin mods, the mod whose
// fabric.mod.json is on the classpath, and each jar in <game dir>/mods with the jars it nests.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * getInstance gives null until the host calls load, a method Fabric Loader's API lacks, and mods
 * are listed without the dependency and version checks Fabric Loader makes.
 */
public class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods = new ArrayList<>();

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Host side: finds the mods of a game dir and makes them the loaded ones. */
    public static void load(Path gameDir) throws IOException {
        FabricLoader loader = new FabricLoader(gameDir);
        loader.mods.add(new Mod("minecraft", "Minecraft", "builtin", ModOrigin.Kind.UNKNOWN, List.of(), Optional.empty()));
        loader.mods.add(new Mod("java", "Java", "builtin", ModOrigin.Kind.UNKNOWN, List.of(), Optional.empty()));
        loader.mods.add(new Mod("fabricloader", "Fabric Loader", "fabric", ModOrigin.Kind.UNKNOWN, List.of(), Optional.empty()));
        for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                loader.addMod(JsonParser.parseReader(reader).getAsJsonObject(), List.of(), null);
            }
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> jars = Files.list(modsDir)) {
                for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    loader.addJar(Files.readAllBytes(jar), jar, null);
                }
            }
        }
        instance = loader;
    }

    /** Adds the mod of a jar, with a PATH origin, or with a NESTED one where a parent nests it. */
    private void addJar(byte[] jar, Path path, ModContainer parent) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        byte[] modJson = entries.get("fabric.mod.json");
        if (modJson == null) {
            return;
        }
        JsonObject json = JsonParser.parseString(new String(modJson, StandardCharsets.UTF_8)).getAsJsonObject();
        Mod mod = addMod(json, parent == null ? List.of(path) : List.of(), parent);
        if (json.has("jars")) {
            for (JsonElement nested : json.getAsJsonArray("jars")) {
                addJar(entries.get(nested.getAsJsonObject().get("file").getAsString()), path, mod);
            }
        }
    }

    private Mod addMod(JsonObject json, List<Path> paths, ModContainer parent) {
        String id = json.get("id").getAsString();
        Mod mod = new Mod(id, json.has("name") ? json.get("name").getAsString() : id, "fabric",
                parent == null ? ModOrigin.Kind.PATH : ModOrigin.Kind.NESTED, paths, Optional.ofNullable(parent));
        // A mod whose id is already listed is added again, where Fabric Loader would resolve or
        // reject the duplicate.
        mods.add(mod);
        return mod;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.getMetadata().getId().equals(id));
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** A loaded mod: its container, metadata and origin in one. */
    public record Mod(String getId, String getName, String getType, ModOrigin.Kind getKind, List<Path> getPaths,
                      Optional<ModContainer> getContainingMod) implements ModContainer, ModMetadata, ModOrigin {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }
    }
}
