/*
 * Runs a local HTTP listener and points the webhook config at it to test the join-time post end to
 * end. One test checks that the body carries the player's name, offline UUID, address, brand and
 * mods. Another checks that a disabled webhook or an empty URL sends nothing. A third checks that
 * a refused connection is only logged while the player stays joined.
 */
package com.callelia.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callelia.TestGame;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import launcher.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebhookSenderTest {
    /**
     * Filled on the listener's thread and drained by the tests with a timeout, since the sender
     * posts asynchronously.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String url;

    @BeforeEach
    void startListener() throws Exception {
        // Port 0 lets the system pick a free port; the URL below is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/hook", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length -1 means the 204 answer has no body, which the sender counts as success.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            posts.add(body);
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
    }

    @AfterEach
    void stopListener() {
        server.stop(0);
    }

    @Test
    void joinPostsPlayerAndModList(@TempDir Path gameDir) throws Exception {
        TestGame.config(gameDir, "{\"webhookEnabled\": true, \"webhookUrl\": \"" + url + "\", \"logModLists\": false}");
        TestGame.addMod(gameDir, "sodium", "Sodium [client]");
        try (TestGame.Log log = new TestGame.Log()) {
            Launcher.start(gameDir);
            Launcher.join("Steve");

            String body = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(body);
            // An offline player's UUID is derived from "OfflinePlayer:" plus the name, the same
            // way the join computes it.
            String steveUuid = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
            for (String expected : new String[] {"Steve", steveUuid, "/127.0.0.1:",
                    "Fabric Client", "CalleLia", "Sodium"}) {
                assertTrue(body.contains(expected), expected + " missing from " + body);
            }
            // logModLists is false in this config, so no per-mod lines may be logged even though
            // the post was sent.
            assertFalse(log.text().contains("  Mod: "), log.text());
        }
    }

    @Test
    void disabledOrEmptyWebhookPostsNothing(@TempDir Path disabled, @TempDir Path emptyUrl) throws Exception {
        TestGame.config(disabled, "{\"webhookEnabled\": false, \"webhookUrl\": \"" + url + "\"}");
        TestGame.config(emptyUrl, "{\"webhookEnabled\": true, \"webhookUrl\": \"\"}");
        for (Path gameDir : new Path[] {disabled, emptyUrl}) {
            Launcher.start(gameDir);
            Launcher.join("Steve");
        }
        // One second without any post is taken to mean neither game sent one.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void refusedConnectionIsLoggedAndJoinGoesOn(@TempDir Path gameDir) throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port that is very likely unbound,
        // so the post gets a refused connection.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        TestGame.config(gameDir, "{\"webhookEnabled\": true, \"webhookUrl\": \"http://127.0.0.1:" + closedPort + "/hook\"}");
        try (TestGame.Log log = new TestGame.Log()) {
            Launcher.start(gameDir);
            assertTrue(Launcher.join("Steve").getConnection().isConnected());
            // The failure is logged from the async callback, so the test polls the log for up to
            // ten seconds rather than reading it once.
            assertTrue(log.waitFor("WebhookSender: Request for Steve failed"), log.text());
        }
    }
}
