package com.callelia.server;

import com.callelia.CalleLia;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Server configuration, read from callelia.json in the Fabric config dir.
 *
 * <p>A missing file is written with the defaults so the server owner can edit it. A file that
 * can't be read or parsed is logged and the defaults stay in force.</p>
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Settings settings = new Settings();

    /** The fields of callelia.json, with their defaults. */
    private static class Settings {
        boolean webhookEnabled = false;
        String webhookUrl = "";
        boolean logModLists = true;
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("callelia.json");
        // Reset first, so a reload whose file then fails to parse falls back to the defaults
        // rather than the values of an earlier load.
        settings = new Settings();
        try {
            if (Files.exists(file)) {
                // Keys absent from the file keep their field defaults, because Gson fills an
                // instance made by the no-argument constructor.
                Settings read = GSON.fromJson(Files.readString(file), Settings.class);
                // An empty file parses to null; the defaults stay.
                if (read != null) {
                    settings = read;
                }
                CalleLia.LOGGER.info("ConfigManager: Loaded {}", file);
            } else {
                // The config dir need not exist yet, as in a fresh game dir.
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(settings));
                CalleLia.LOGGER.info("ConfigManager: Wrote default config to {}", file);
            }
        } catch (IOException | JsonParseException e) {
            CalleLia.LOGGER.error("ConfigManager: Could not load {} - using defaults: {}", file, e.getMessage());
        }
    }

    public boolean isWebhookEnabled() {
        return settings.webhookEnabled;
    }

    public String getWebhookUrl() {
        return settings.webhookUrl;
    }

    public boolean shouldLogModLists() {
        return settings.logModLists;
    }
}
