/*
 * Carries the client brand and the sanitized mod names back to the server as a record. The codec
 * writes the brand as a UTF string, then a VarInt count, then that many UTF strings. Decode reads
 * them in the same order, so a change to one side must be mirrored in the other.
 */
package com.callelia.network;

import com.callelia.CalleLia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client -> Server: sends the scanned mod list (human-readable names) + client brand.
 */
public record ModListPayload(String clientBrand, List<String> modNames) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ModListPayload> TYPE = new CustomPacketPayload.Type<>(
        Identifier.fromNamespaceAndPath(CalleLia.MOD_ID, "mod_list")
    );

    public static final StreamCodec<FriendlyByteBuf, ModListPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ModListPayload decode(FriendlyByteBuf buf) {
                String brand = buf.readUtf();
                // The count comes from the sender: an empty list encodes as 0 and decodes to an
                // empty ArrayList.
                int count = buf.readVarInt();
                List<String> names = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    names.add(buf.readUtf());
                }
                return new ModListPayload(brand, names);
            }
            @Override
            public void encode(FriendlyByteBuf buf, ModListPayload value) {
                // The field order here must match decode: brand, then count, then names.
                buf.writeUtf(value.clientBrand());
                buf.writeVarInt(value.modNames().size());
                for (String name : value.modNames()) {
                    buf.writeUtf(name);
                }
            }
        };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
