// Stand-in for Fabric API's PayloadTypeRegistry (not served by any registry): the codecs of the
// configuration phase, one registry for each direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<FriendlyByteBuf, CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundConfiguration() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundConfiguration() {
        return CLIENTBOUND;
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec) {
        // A type registered twice keeps the later codec in this stub; Fabric API throws on the
        // second registration.
        codecs.put(type.id(), (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) codec);
    }

    /** Host side: a payload in its registered codec; a type that was never registered can't be sent. */
    public FriendlyByteBuf encode(CustomPacketPayload payload) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = codecs.get(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        return buf;
    }

    /** Host side: the payload that a packet of a registered type holds. */
    public CustomPacketPayload decode(Identifier id, FriendlyByteBuf buf) {
        return codecs.get(id).decode(buf);
    }
}
