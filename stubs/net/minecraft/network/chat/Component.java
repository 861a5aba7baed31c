// Stand-in for Minecraft's Component (not served by any registry): a translatable text, read from
// each loaded mod's assets/<id>/lang/en_us.json on the classpath, as Fabric does on a server.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public class Component {
    private final String key;

    private Component(String key) {
        this.key = key;
    }

    public static Component translatable(String key) {
        return new Component(key);
    }

    /** The English text of the key, or the key itself where no lang file has it. */
    public String getString() {
        try {
            for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
                String lang = "assets/" + mod.getMetadata().getId() + "/lang/en_us.json";
                for (URL url : Collections.list(Component.class.getClassLoader().getResources(lang))) {
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject texts = JsonParser.parseReader(reader).getAsJsonObject();
                        if (texts.has(key)) {
                            return texts.get(key).getAsString();
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return key;
    }
}
