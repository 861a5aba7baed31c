// Stand-in for Fabric API's ServerConfigurationNetworking (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 ConfigurationPacketHandler<T> handler) {
        // The type is not checked against PayloadTypeRegistry here, unlike Fabric API, which
        // throws when no payload type was registered first.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the client announced that it listens on the channel. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, Identifier channel) {
        return handler.getConnection().getChannels().contains(channel);
    }

    public static void send(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload payload) {
        handler.getConnection().sendToClient(payload.type().id(),
                PayloadTypeRegistry.clientboundConfiguration().encode(payload));
    }

    /** Host side: hands a packet from the client to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerConfigurationPacketListenerImpl handler, Identifier channel, FriendlyByteBuf data) {
        // Fabric API has no public receive method; here the host calls it to deliver client
        // packets.
        var receiver = (ConfigurationPacketHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (receiver != null) {
            receiver.receive(PayloadTypeRegistry.serverboundConfiguration().decode(channel, data), new Context(handler));
        }
    }

    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerConfigurationPacketListenerImpl packetListener) {
    }
}
