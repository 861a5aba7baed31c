// Stand-in launcher: does the host's part of a Fabric server and of its clients in one process.
// It loads the mods of a game dir and runs the entrypoints of the mod on the classpath, as Fabric
// does, then lets players join over stand-in connections from 127.0.0.1:
//   Name          a Java client with CalleLia (announces the channels its receivers listen on)
//   Name:vanilla  a Java client without it (announces none)
//   Name:bedrock  a Bedrock player as Floodgate brings them in (UUID with upper 64 bits of 0)
// and keeps running until "stop" is typed or its input ends.
package launcher;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static final MinecraftServer SERVER = new MinecraftServer();
    private static int nextPort = 50000;

    /** Arguments: the game dir, then the players that join. */
    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]));
        List<ServerConfigurationPacketListenerImpl> players = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            players.add(join(args[i]));
        }
        LOGGER.info("Running; type \"stop\" to stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); line != null && !line.trim().equals("stop"); line = console.readLine()) {
            LOGGER.info("Unknown command: {}", line);
        }
        for (ServerConfigurationPacketListenerImpl player : players) {
            if (player.getConnection().isConnected()) {
                leave(player);
            }
        }
        LOGGER.info("Stopped.");
    }

    /** Loads the game dir's mods and creates the "main", then the "client" entrypoints and calls them. */
    public static void start(Path gameDir) throws Exception {
        ServerConfigurationConnectionEvents.CONFIGURE.clear();
        ServerConfigurationConnectionEvents.DISCONNECT.clear();
        FabricLoader.load(gameDir);
        JsonObject entrypoints;
        try (var reader = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement main : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(main.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement client : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(client.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }
    }

    /** Lets one player join and runs its configuration phase; a kicked player leaves at once. */
    public static ServerConfigurationPacketListenerImpl join(String player) {
        String[] parts = player.split(":", 2);
        String name = parts[0];
        String kind = parts.length > 1 ? parts[1] : "callelia";
        UUID id = kind.equals("bedrock")
                ? new UUID(0, name.hashCode())
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Connection connection = new Connection(new InetSocketAddress("127.0.0.1", nextPort++),
                kind.equals("callelia") ? ClientConfigurationNetworking.channels() : Set.of());
        ServerConfigurationPacketListenerImpl handler = new ServerConfigurationPacketListenerImpl(connection, new GameProfile(id, name));
        connection.setEnds((channel, data) -> ServerConfigurationNetworking.receive(handler, channel, data),
                (channel, data) -> ClientConfigurationNetworking.receive(connection, channel, data));

        LOGGER.info("{} ({}, {}) joins from {}", name, kind, id, connection.getRemoteAddress());
        ServerConfigurationConnectionEvents.CONFIGURE.invoker().onSendConfiguration(handler, SERVER);
        if (!connection.isConnected()) {
            LOGGER.info("{} was kicked: {}", name, connection.getDisconnectReason().getString());
            leave(handler);
        }
        return handler;
    }

    private static void leave(ServerConfigurationPacketListenerImpl handler) {
        LOGGER.info("{} left", handler.getConnection().getRemoteAddress());
        ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(handler, SERVER);
    }
}
