package com.callelia.network;

import com.callelia.CalleLia;
import com.callelia.server.ConfigManager;
import com.callelia.server.FloodgateBridge;
import com.callelia.server.WebhookSender;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * Server-side handler for CalleLia verification over the Fabric Configuration phase.
 *
 * <p>Using the Configuration phase means the server inspects the player's mod list
 * <em>before</em> they fully join the world. Java players without the client mod
 * are disconnected here.</p>
 *
 * <p>Uses reflection to access the connection and profile from the packet listener.</p>
 */
public class NetworkHandler {

    /**
     * Maps connection id to state: false means the ack was sent and the mod list is awaited. The
     * entry is removed once the mod list is received. Bedrock and kicked connections are never
     * stored.
     */
    private static final ConcurrentHashMap<String, Boolean> verifiedConnections = new ConcurrentHashMap<>();

    // Cached reflection references
    private static Field connectionField = null;
    private static Method connectionMethod = null;
    private static boolean connectionSearched = false;
    private static Method profileMethod = null;
    private static Field profileField = null;
    private static boolean profileSearched = false;

    public static void register() {
        CalleLia.LOGGER.info("NetworkHandler: Registering for MC 26.1.2...");

        // Register payload types in the CONFIGURATION phase
        PayloadTypeRegistry.serverboundConfiguration().register(
            ModListPayload.TYPE,
            ModListPayload.STREAM_CODEC
        );
        // The Ack type must be registered clientbound so that canSend(...) in the CONFIGURE
        // handler can check for it.
        PayloadTypeRegistry.clientboundConfiguration().register(
            AckPayload.TYPE,
            AckPayload.STREAM_CODEC
        );

        // Register the serverbound receiver
        ServerConfigurationNetworking.registerGlobalReceiver(
            ModListPayload.TYPE,
            NetworkHandler::handleModListPayload
        );

        // Register configuration events for verification
        registerConfigurationEvents();

        // Reported once at startup. The Bedrock bypass in CONFIGURE relies on the same bridge at
        // runtime.
        boolean floodgateReady = FloodgateBridge.isAvailable();
        CalleLia.LOGGER.info(
            "NetworkHandler: Registration complete. Floodgate integration: {}",
            floodgateReady
                ? "ACTIVE (Bedrock players will bypass verification)"
                : "NOT DETECTED (all players treated as Java Edition — install Floodgate for Bedrock bypass)"
        );
    }

    /** Called on the client side during client mod initialisation. */
    public static void registerClientPayload() {
        // Payload types are registered in register(), so the client only logs here.
        CalleLia.LOGGER.info("NetworkHandler: Client initialization complete (payloads already registered).");
    }

    private static void registerConfigurationEvents() {
        // Called when configuring a new connection
        ServerConfigurationConnectionEvents.CONFIGURE.register((handler, server) -> {
            // Both values go through cached reflection. If lookup fails they become
            // "unknown@<hash>" and "Unknown".
            String connectionId = getConnectionId(handler);
            String uuidStr      = getPlayerUuid(handler);

            // ── Floodgate bypass ────────────────────────────────────────────────
            if (FloodgateBridge.isBedrockPlayer(uuidStr)) {
                CalleLia.LOGGER.info(
                    "[CalleLia] Bedrock player detected, bypassing verification. ({})",
                    connectionId
                );
                // Do NOT add to verifiedConnections — Bedrock players are not "Java verified".
                // Return without sending the Ack.
                return;
            }

            // ── Java Edition verification ────────────────────────────────────────
            boolean canReceive = ServerConfigurationNetworking.canSend(
                handler,
                AckPayload.TYPE.id()
            );

            // Disconnecting here happens during configuration, before the player reaches the
            // world.
            if (!canReceive) {
                CalleLia.LOGGER.warn(
                    "NetworkHandler: Java client {} missing CalleLia - kicking.", connectionId
                );
                // Returning right after disconnect keeps a kicked client out of
                // verifiedConnections.
                handler.disconnect(Component.translatable("callelia.kick.missing_mod"));
                return;
            }

            CalleLia.LOGGER.info(
                "NetworkHandler: Java client {} has CalleLia - sending ack.", connectionId
            );

            // Mark as pending verification
            verifiedConnections.put(connectionId, false);

            // Send the handshake ack
            ServerConfigurationNetworking.send(handler, new AckPayload());
        });

        // Clean up when a client disconnects
        ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> {
            String connectionId = getConnectionId(handler);
            // remove() returns null for connections that were never added (Bedrock players and
            // clients kicked for lacking the mod) or whose mod list arrived. It returns false only
            // when the ack was sent but no mod list arrived.
            Boolean verified = verifiedConnections.remove(connectionId);
            // Only pending entries (false) are worth a warning. Absent entries leave silently.
            if (verified != null && !verified) {
                CalleLia.LOGGER.warn(
                    "NetworkHandler: Client {} disconnected before sending mod list.", connectionId
                );
            }
        });
    }

    // -----------------------------------------------------------------------
    // Payload receiver
    // -----------------------------------------------------------------------

    private static void handleModListPayload(
            ModListPayload payload,
            ServerConfigurationNetworking.Context context
    ) {
        ServerConfigurationPacketListenerImpl handler = context.packetListener();
        String connectionId = getConnectionId(handler);
        String uuidStr      = getPlayerUuid(handler);

        // ── Floodgate guard ─────────────────────────────────────────────────────
        // If we somehow receive a ModListPayload from a Bedrock player,
        // we must NOT forward it to the webhook — just log and discard.
        if (FloodgateBridge.isBedrockPlayer(uuidStr)) {
            // A Bedrock connection never got an ack, so a mod list from it is discarded before it
            // reaches the map or the webhook.
            CalleLia.LOGGER.warn(
                "NetworkHandler: Received ModListPayload from Bedrock player {} — this should not happen. Ignoring.",
                connectionId
            );
            return;
        }

        String clientBrand = payload.clientBrand();
        List<String> modNames = payload.modNames();

        CalleLia.LOGGER.info(
            "NetworkHandler: Received mod list from Java player {} ({} mods, brand: {})",
            connectionId, modNames.size(), clientBrand
        );

        // Verified: the entry is dropped here, since a player who moves on to play never fires
        // the configuration DISCONNECT event.
        verifiedConnections.remove(connectionId);

        // Collect player info for logging / webhook
        String           playerName  = getPlayerName(handler);
        // The profile is resolved again through the cached accessor rather than reusing uuidStr.
        // Both follow the same lookup.
        String           playerUuid  = getPlayerUuid(handler);
        String           playerIp    = getPlayerIp(handler);

        // Per-mod logging is gated by config because lists can be long.
        if (ConfigManager.getInstance().shouldLogModLists()) {
            for (String modName : modNames) {
                CalleLia.LOGGER.info("  Mod: {}", modName);
            }
        }

        ConfigManager config = ConfigManager.getInstance();
        // An enabled webhook with an empty URL is treated the same as disabled.
        if (config.isWebhookEnabled() && !config.getWebhookUrl().isEmpty()) {
            // Sent asynchronously so the configuration phase does not wait on the HTTP request.
            WebhookSender.sendAsync(
                config.getWebhookUrl(),
                playerName,
                playerUuid,
                playerIp,
                clientBrand,
                modNames
            );
        } else {
            CalleLia.LOGGER.info("NetworkHandler: Webhook disabled - skipping.");
        }
    }

    // -----------------------------------------------------------------------
    // Reflection helpers
    // -----------------------------------------------------------------------

    private static Connection getConnectionFromHandler(ServerConfigurationPacketListenerImpl handler) {
        // Fast path after the first search: call the cached method or read the cached field if one
        // was found, otherwise give up immediately.
        if (connectionSearched) {
            if (connectionMethod != null) {
                try {
                    return (Connection) connectionMethod.invoke(handler);
                } catch (Exception e) {
                    CalleLia.LOGGER.error("NetworkHandler: Failed to invoke cached connection method", e);
                    return null;
                }
            }
            if (connectionField != null) {
                try {
                    return (Connection) connectionField.get(handler);
                } catch (IllegalAccessException e) {
                    CalleLia.LOGGER.error("NetworkHandler: Failed to access cached connection field", e);
                    return null;
                }
            }
            return null;
        }
        // The flag is set before searching, so the search runs at most once. Later calls use the
        // cached method or field, or return null without searching again.
        connectionSearched = true;

        // Primary approach: look for any public method returning Connection
        try {
            // getMethods() lists public methods including inherited ones. The first no-arg method
            // returning a Connection (or subtype) is used.
            for (Method m : handler.getClass().getMethods()) {
                if (Connection.class.isAssignableFrom(m.getReturnType())
                        && m.getParameterCount() == 0) {
                    try {
                        // A failing method is logged at debug level and the loop moves on to the
                        // next candidate. A method that answers is cached.
                        Connection conn = (Connection) m.invoke(handler);
                        connectionMethod = m;
                        CalleLia.LOGGER.info(
                            "NetworkHandler: Found Connection via method {}.{}()",
                            m.getDeclaringClass().getSimpleName(), m.getName()
                        );
                        return conn;
                    } catch (Exception e) {
                        CalleLia.LOGGER.debug(
                            "NetworkHandler: Method {}.{}() failed: {}",
                            m.getDeclaringClass().getSimpleName(), m.getName(), e.getMessage()
                        );
                    }
                }
            }

            // Fallback: search declared fields
            Class<?> clazz = handler.getClass();
            // getDeclaredFields() omits inherited fields, so the class hierarchy is walked up to
            // Object.
            while (clazz != null) {
                for (Field field : clazz.getDeclaredFields()) {
                    if (Connection.class.isAssignableFrom(field.getType())) {
                        // Needed because the matching field is usually private. The field is
                        // cached before the read is attempted.
                        field.setAccessible(true);
                        connectionField = field;
                        try {
                            Connection conn = (Connection) field.get(handler);
                            CalleLia.LOGGER.info(
                                "NetworkHandler: Found Connection via field {}.{}",
                                field.getDeclaringClass().getSimpleName(), field.getName()
                            );
                            return conn;
                        } catch (IllegalAccessException e) {
                            CalleLia.LOGGER.error("NetworkHandler: Failed to access connection field", e);
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            // Third fallback: search by type name
            clazz = handler.getClass();
            while (clazz != null) {
                for (Field field : clazz.getDeclaredFields()) {
                    // Lowercased fully qualified type name, so the match ignores case and package
                    // path.
                    String typeName = field.getType().getName().toLowerCase();
                    if (typeName.contains("connection")
                            || (typeName.contains("network") && typeName.contains("client"))) {
                        try {
                            field.setAccessible(true);
                            Object candidate = field.get(handler);
                            // The instanceof check rejects null values and loosely matched types
                            // that are not a Connection. The field is cached only when it passes.
                            if (candidate instanceof Connection conn) {
                                connectionField = field;
                                CalleLia.LOGGER.info(
                                    "NetworkHandler: Found Connection via type-name search field {}.{}",
                                    field.getDeclaringClass().getSimpleName(), field.getName()
                                );
                                return conn;
                            }
                        } catch (Exception e) {
                            CalleLia.LOGGER.debug(
                                "NetworkHandler: Field {}.{} access failed: {}",
                                field.getDeclaringClass().getSimpleName(), field.getName(), e.getMessage()
                            );
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            CalleLia.LOGGER.warn(
                "NetworkHandler: Could not find Connection field in handler class hierarchy"
            );
            return null;

        } catch (Exception e) {
            CalleLia.LOGGER.error(
                "NetworkHandler: Unexpected error searching for Connection", e
            );
            return null;
        }
    }

    /**
     * Get the GameProfile object from the handler.
     * Returns the raw Object so we can extract name/UUID independently via reflection.
     */
    private static Object getProfileFromHandler(ServerConfigurationPacketListenerImpl handler) {
        // After the search, the cached method is invoked (or the cached field read) on each
        // handler. A null result means no profile is available.
        if (profileSearched) {
            if (profileMethod != null) {
                try {
                    return profileMethod.invoke(handler);
                } catch (Exception e) {
                    CalleLia.LOGGER.error("NetworkHandler: Failed to invoke cached profile method", e);
                    return null;
                }
            }
            if (profileField != null) {
                try {
                    return profileField.get(handler);
                } catch (IllegalAccessException e) {
                    CalleLia.LOGGER.error("NetworkHandler: Failed to access cached profile field", e);
                    return null;
                }
            }
            return null;
        }
        // Like the connection search, the flag is set before searching; a search that finds no
        // profile clears it so that the next handler is searched again.
        profileSearched = true;

        try {
            // Primary: look for a method named "getProfile" with no params
            for (Method m : handler.getClass().getMethods()) {
                // Exact-name match is tried first; a method is cached only if it returned a
                // non-null profile.
                if (m.getName().equals("getProfile") && m.getParameterCount() == 0) {
                    try {
                        Object profile = m.invoke(handler);
                        if (profile != null) {
                            profileMethod = m;
                            CalleLia.LOGGER.info(
                                "NetworkHandler: Found profile via getProfile() -> {}",
                                profile.getClass().getName()
                            );
                            return profile;
                        }
                    } catch (Exception e) {
                        CalleLia.LOGGER.debug(
                            "NetworkHandler: getProfile() failed: {}", e.getMessage()
                        );
                    }
                }
            }

            // Fallback: look for any no-arg method returning a profile-like type
            for (Method m : handler.getClass().getMethods()) {
                // Looser match on the return type name.
                String returnTypeName = m.getReturnType().getName().toLowerCase();
                if (returnTypeName.contains("profile")
                    && m.getParameterCount() == 0) {
                    try {
                        Object profile = m.invoke(handler);
                        if (profile != null) {
                            profileMethod = m;
                            CalleLia.LOGGER.info(
                                "NetworkHandler: Found profile via {}.{}() -> {}",
                                m.getDeclaringClass().getSimpleName(), m.getName(),
                                profile.getClass().getName()
                            );
                            return profile;
                        }
                    } catch (Exception e) {
                        CalleLia.LOGGER.debug(
                            "NetworkHandler: Method {}.{}() failed: {}",
                            m.getDeclaringClass().getSimpleName(), m.getName(), e.getMessage()
                        );
                    }
                }
            }

            // Third fallback: search fields by type name
            Class<?> clazz = handler.getClass();
            while (clazz != null) {
                // This field search also walks superclasses; a field is cached only if it held a
                // non-null profile.
                for (Field field : clazz.getDeclaredFields()) {
                    String typeName = field.getType().getName().toLowerCase();
                    if (typeName.contains("profile")) {
                        try {
                            field.setAccessible(true);
                            Object profile = field.get(handler);
                            if (profile != null) {
                                profileField = field;
                                CalleLia.LOGGER.info(
                                    "NetworkHandler: Found profile via field {}.{} -> {}",
                                    field.getDeclaringClass().getSimpleName(), field.getName(),
                                    profile.getClass().getName()
                                );
                                return profile;
                            }
                        } catch (Exception e) {
                            CalleLia.LOGGER.debug(
                                "NetworkHandler: Field {}.{} access failed: {}",
                                field.getDeclaringClass().getSimpleName(), field.getName(), e.getMessage()
                            );
                        }
                    }
                }
                clazz = clazz.getSuperclass();
            }

            profileSearched = false;
            CalleLia.LOGGER.warn(
                "NetworkHandler: Could not find profile in handler class hierarchy"
            );
            return null;

        } catch (Exception e) {
            CalleLia.LOGGER.error(
                "NetworkHandler: Unexpected error searching for profile", e
            );
            return null;
        }
    }

    /**
     * Extract a player name from a profile object using reflection.
     * Tries {@code name()} (record accessor) first, then {@code getName()},
     * then any no-arg method whose name contains "name".
     */
    private static String extractProfileName(Object profile) {
        if (profile == null) return "Unknown";
        try {
            // Records expose name() directly as accessor
            Method nameMethod = profile.getClass().getMethod("name");
            // A non-String result throws ClassCastException, which is caught below and logged at
            // debug level.
            return (String) nameMethod.invoke(profile);
        } catch (NoSuchMethodException ignored) {
            // Not a record — try getName()
        } catch (Exception e) {
            CalleLia.LOGGER.debug("NetworkHandler: name() failed on profile: {}", e.getMessage());
        }
        try {
            Method getNameMethod = profile.getClass().getMethod("getName");
            return (String) getNameMethod.invoke(profile);
        } catch (Exception e) {
            CalleLia.LOGGER.debug("NetworkHandler: getName() failed on profile: {}", e.getMessage());
        }
        // Last resort: any no-arg String method with "name" in it
        for (Method m : profile.getClass().getMethods()) {
            if (m.getReturnType() == String.class
                    && m.getParameterCount() == 0
                    && m.getName().toLowerCase().contains("name")) {
                try {
                    String name = (String) m.invoke(profile);
                    // Null or empty names are skipped so the next candidate can be tried.
                    if (name != null && !name.isEmpty()) return name;
                } catch (Exception ignored) {}
            }
        }
        // "Unknown" is the sentinel that getPlayerName checks for.
        return "Unknown";
    }

    /**
     * Extract a player UUID string from a profile object using reflection.
     * Tries {@code id()} (record accessor) first, then {@code getId()},
     * then any no-arg method whose name contains "id" and returns a UUID.
     */
    private static String extractProfileUuid(Object profile) {
        if (profile == null) return "Unknown";
        try {
            // Records expose id() directly as accessor
            Method idMethod = profile.getClass().getMethod("id");
            Object uuid = idMethod.invoke(profile);
            // A null id falls through to getId() instead of returning.
            if (uuid != null) return uuid.toString();
        } catch (NoSuchMethodException ignored) {
            // Not a record — try getId()
        } catch (Exception e) {
            CalleLia.LOGGER.debug("NetworkHandler: id() failed on profile: {}", e.getMessage());
        }
        try {
            Method getIdMethod = profile.getClass().getMethod("getId");
            Object uuid = getIdMethod.invoke(profile);
            if (uuid != null) return uuid.toString();
        } catch (Exception e) {
            CalleLia.LOGGER.debug("NetworkHandler: getId() failed on profile: {}", e.getMessage());
        }
        // Last resort: any no-arg method with "id" in it that returns a UUID
        for (Method m : profile.getClass().getMethods()) {
            // Any method containing "id" is invoked, but only a UUID result is accepted. For
            // example, a String id is skipped.
            if (m.getParameterCount() == 0 && m.getName().toLowerCase().contains("id")) {
                try {
                    Object uuid = m.invoke(profile);
                    if (uuid == null) continue;
                    // UUID.toString() gives the canonical 36-character hyphenated form.
                    if (uuid instanceof UUID) return uuid.toString();
                } catch (Exception ignored) {}
            }
        }
        return "Unknown";
    }

    private static String getPlayerName(ServerConfigurationPacketListenerImpl handler) {
        Object profile = getProfileFromHandler(handler);
        String name = extractProfileName(profile);
        // The comparison with the sentinel also fires if a profile really returns the name
        // "Unknown".
        if ("Unknown".equals(name)) {
            CalleLia.LOGGER.warn(
                "NetworkHandler: Could not extract player name from profile type: {}",
                profile != null ? profile.getClass().getName() : "null"
            );
        }
        return name;
    }

    private static String getPlayerUuid(ServerConfigurationPacketListenerImpl handler) {
        Object profile = getProfileFromHandler(handler);
        String uuid = extractProfileUuid(profile);
        // Same sentinel as extractProfileUuid; it also covers a null profile.
        if ("Unknown".equals(uuid)) {
            CalleLia.LOGGER.warn(
                "NetworkHandler: Could not extract player UUID from profile type: {}",
                profile != null ? profile.getClass().getName() : "null"
            );
        }
        return uuid;
    }

    private static String getPlayerIp(ServerConfigurationPacketListenerImpl handler) {
        Connection conn = getConnectionFromHandler(handler);
        if (conn != null && conn.getRemoteAddress() != null) {
            return conn.getRemoteAddress().toString();
        }
        CalleLia.LOGGER.warn("NetworkHandler: Could not get player IP - Connection not accessible");
        return "Unknown";
    }

    private static String getConnectionId(ServerConfigurationPacketListenerImpl handler) {
        Connection conn = getConnectionFromHandler(handler);
        if (conn != null && conn.getRemoteAddress() != null) {
            return conn.getRemoteAddress().toString() + "@" + System.identityHashCode(handler);
        }
        // When the address cannot be read, the identity hash alone still keeps concurrent
        // connections apart.
        return "unknown@" + System.identityHashCode(handler);
    }
}
