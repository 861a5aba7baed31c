// Stand-in for Fabric API's ClientConfigurationNetworking (not served by any registry).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 ConfigurationPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Host side: the channels that a client announces, those its receivers listen on. */
    public static Set<Identifier> channels() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Host side: hands a packet from the server to the receiver of its type. */
    @SuppressWarnings("unchecked")
    public static void receive(Connection connection, Identifier channel, FriendlyByteBuf data) {
        var receiver = (ConfigurationPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (receiver != null) {
            receiver.receive(PayloadTypeRegistry.clientboundConfiguration().decode(channel, data),
                    new Context(payload -> connection.sendToServer(payload.type().id(),
                            PayloadTypeRegistry.serverboundConfiguration().encode(payload))));
        }
    }

    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface PacketSender {
        void sendPacket(CustomPacketPayload payload);
    }

    /**
     * This context carries only the response sender, whereas Fabric's own context also gives
     * access to the client.
     */
    public record Context(PacketSender responseSender) {
    }
}
