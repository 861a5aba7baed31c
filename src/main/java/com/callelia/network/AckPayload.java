/*
 * Defines an empty server-to-client packet whose arrival alone is the signal: the client receiver
 * registered for TYPE answers it by scanning mods and sending a ModListPayload. The codec writes
 * and reads no bytes, so the packet body stays empty.
 */
package com.callelia.network;

import com.callelia.CalleLia;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> Client: empty payload that triggers the client to scan and respond.
 */
public class AckPayload implements CustomPacketPayload {
    /**
     * Resolves to the id callelia:ack, which is what the CalleLiaClient receiver matches on.
     */
    public static final CustomPacketPayload.Type<AckPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath(CalleLia.MOD_ID, "ack")
    );

    public static final StreamCodec<FriendlyByteBuf, AckPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public AckPayload decode(FriendlyByteBuf buf) {
                return new AckPayload();
            }
            @Override
            public void encode(FriendlyByteBuf buf, AckPayload value) {
                // Empty payload - just triggers the scan
            }
        };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
