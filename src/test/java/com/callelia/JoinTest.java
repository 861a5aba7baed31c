/*
 * Starts a game with one extra mod and joins three players in a row, checking the log and each
 * connection. A client with CalleLia stays connected and has its mod list and brand logged. A
 * later join is logged with its own address. A client without the mod is kicked with the install
 * message.
 */
package com.callelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import launcher.Launcher;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JoinTest {

    @Test
    void playerWithCalleLiaSendsModListAndPlayerWithoutItIsKicked(@TempDir Path gameDir) throws Exception {
        TestGame.addMod(gameDir, "sodium", "Sodium (0.6.0+mc26.1.2)");
        try (TestGame.Log log = new TestGame.Log()) {
            Launcher.start(gameDir);

            ServerConfigurationPacketListenerImpl steve = Launcher.join("Steve");
            assertTrue(steve.getConnection().isConnected());
            assertTrue(log.text().contains("Received mod list from Java player /127.0.0.1:"), log.text());
            // Two mods: CalleLia itself plus the one added to the game dir.
            assertTrue(log.text().contains("(2 mods, brand: Fabric Client)"), log.text());
            assertTrue(log.text().contains("  Mod: CalleLia") && log.text().contains("  Mod: Sodium"), log.text());

            // Later joins still find the Connection that the first join looked up.
            ServerConfigurationPacketListenerImpl max = Launcher.join("Max");
            // Each join gets the next port, so matching the full remote address ties this log line
            // to the second player rather than the first.
            assertTrue(log.text().contains("Received mod list from Java player " + max.getConnection().getRemoteAddress() + "@"),
                    log.text());

            ServerConfigurationPacketListenerImpl alex = Launcher.join("Alex:vanilla");
            assertEquals("This server requires the CalleLia mod. Please install CalleLia and join again.",
                    alex.getConnection().getDisconnectReason().getString());
        }
    }
}
