package com.callelia.server;

import com.callelia.CalleLia;

import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Bridge to Floodgate's API, reached by reflection so that CalleLia loads and runs on a server
 * without Floodgate.
 */
public class FloodgateBridge {
    private static final String API_CLASS = "org.geysermc.floodgate.api.FloodgateApi";

    /** True when the floodgate mod is loaded and its API class can be loaded. */
    public static boolean isAvailable() {
        if (!FabricLoader.getInstance().isModLoaded("floodgate")) {
            return false;
        }
        try {
            Class.forName(API_CLASS);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            CalleLia.LOGGER.debug("FloodgateBridge: Floodgate API class not loadable: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Asks Floodgate whether the UUID belongs to a Bedrock player. False where Floodgate isn't
     * available or the string isn't a UUID.
     */
    public static boolean isBedrockPlayer(String uuidStr) {
        if (!isAvailable()) {
            return false;
        }
        try {
            UUID uuid = UUID.fromString(uuidStr);
            Class<?> apiClass = Class.forName(API_CLASS);
            // getInstance is static, so invoke takes no receiver.
            Object api = apiClass.getMethod("getInstance").invoke(null);
            return (Boolean) apiClass.getMethod("isFloodgatePlayer", UUID.class).invoke(api, uuid);
        } catch (IllegalArgumentException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            CalleLia.LOGGER.error("FloodgateBridge: Floodgate API call failed", e);
            return false;
        }
    }
}
