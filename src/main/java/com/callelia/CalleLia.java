package com.callelia;

import com.callelia.network.NetworkHandler;
import com.callelia.server.ConfigManager;
import com.callelia.server.FloodgateBridge;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main CalleLia Entry Point – Java + Bedrock Support
 *
 * Bedrock players are skipped when Floodgate is present on the server.
 */
public class CalleLia implements ModInitializer {
    public static final String MOD_ID = "callelia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Runs once at startup. The Floodgate check is done a single time here, and its result only
     * chooses which log lines are printed.
     */
    @Override
    public void onInitialize() {
        LOGGER.info("CalleLia initializing for Minecraft 26.1.2...");

        // Load config first
        ConfigManager.getInstance().load();

        // Check Floodgate availability
        boolean floodgateReady = FloodgateBridge.isAvailable();
        if (floodgateReady) {
            LOGGER.info("CalleLia: Floodgate API detected — Bedrock players will bypass verification.");
        } else {
            LOGGER.info("CalleLia: Floodgate API not detected — all players will be verified as Java Edition.");
            LOGGER.info("  Install Floodgate (https://geysermc.org/floodgate/) to enable Bedrock bypass.");
        }

        // Register network payloads
        NetworkHandler.register();

        // floodgateReady picks the mode text in this log line; nothing else in this method depends
        // on it.
        LOGGER.info("CalleLia initialized. Mode: Java Verification {}",
                floodgateReady ? "+ Bedrock Bypass" : "(Floodgate not installed)");
    }
}
