/*
 * Joins Bedrock players into two games, one with the floodgate mod and one without. With it, the
 * player skips the mod-list exchange and stays connected. Without it, the same player is kicked
 * just like a client that lacks CalleLia.
 */
package com.callelia.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.TestGame;

import java.nio.file.Path;

import launcher.Launcher;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FloodgateBridgeTest {

    @Test
    void bedrockPlayerBypassesVerificationOnlyWithFloodgate(@TempDir Path withFloodgate, @TempDir Path without) throws Exception {
        TestGame.addMod(withFloodgate, "floodgate", "Floodgate");
        try (TestGame.Log log = new TestGame.Log()) {
            Launcher.start(withFloodgate);
            ServerConfigurationPacketListenerImpl bob = Launcher.join("Bob:bedrock");
            assertTrue(bob.getConnection().isConnected());
            assertTrue(log.text().contains("Bedrock player detected, bypassing verification."), log.text());
            assertFalse(log.text().contains("sending ack") || log.text().contains("Received mod list"), log.text());
            // "Unknown" is not a UUID, so UUID.fromString throws and the bridge turns that into
            // false.
            assertFalse(FloodgateBridge.isBedrockPlayer("Unknown"));
            // Later joins still find the profile that the first join looked up.
            assertTrue(Launcher.join("Ann:bedrock").getConnection().isConnected());

            // The second start reloads mods from a dir without floodgate, so the bridge now
            // reports Floodgate as unavailable.
            Launcher.start(without);
            bob = Launcher.join("Bob:bedrock");
            assertEquals("This server requires the CalleLia mod. Please install CalleLia and join again.",
                    bob.getConnection().getDisconnectReason().getString());
        }
    }
}
