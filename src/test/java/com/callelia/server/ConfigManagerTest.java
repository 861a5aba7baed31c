/*
 * Checks both fallback paths of the config loader against a temp game dir: a missing file is
 * created holding the default values, and a file that fails to parse is reported in the log while
 * the defaults stay in force.
 */
package com.callelia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.TestGame;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

    @Test
    void missingFileIsWrittenWithDefaults(@TempDir Path gameDir) throws Exception {
        FabricLoader.load(gameDir);
        ConfigManager.getInstance().load();

        JsonObject written = JsonParser.parseString(Files.readString(gameDir.resolve("config/callelia.json"))).getAsJsonObject();
        assertFalse(written.get("webhookEnabled").getAsBoolean());
        assertEquals("", written.get("webhookUrl").getAsString());
        assertTrue(written.get("logModLists").getAsBoolean());
    }

    @Test
    void unparseableFileLeavesDefaultsInForce(@TempDir Path gameDir) throws Exception {
        // The trailing comma leaves the object unclosed, so Gson throws, and the true and false
        // written here must not reach the settings.
        TestGame.config(gameDir, "{\"webhookEnabled\": true, \"logModLists\": false,");
        FabricLoader.load(gameDir);
        try (TestGame.Log log = new TestGame.Log()) {
            ConfigManager.getInstance().load();
            assertTrue(log.text().contains("ConfigManager: Could not load"), log.text());
        }
        // load() replaces the singleton's settings with fresh defaults before reading, so values
        // from an earlier test can't carry over into these checks.
        assertFalse(ConfigManager.getInstance().isWebhookEnabled());
        assertTrue(ConfigManager.getInstance().shouldLogModLists());
    }
}
