// Stand-in for Minecraft's Connection (not served by any registry): one player's link to the
// server, with both of its ends in this process. A packet travels as its channel and its bytes.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Connection {
    private final SocketAddress remoteAddress;
    private final Set<Identifier> channels;
    private BiConsumer<Identifier, FriendlyByteBuf> serverEnd;
    private BiConsumer<Identifier, FriendlyByteBuf> clientEnd;
    private Component disconnectReason;

    public Connection(SocketAddress remoteAddress, Set<Identifier> channels) {
        this.remoteAddress = remoteAddress;
        this.channels = channels;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** The channels that the client at the other end announced. */
    public Set<Identifier> getChannels() {
        return channels;
    }

    /** Host side: where each end hands on the packets that reach it. */
    public void setEnds(BiConsumer<Identifier, FriendlyByteBuf> serverEnd, BiConsumer<Identifier, FriendlyByteBuf> clientEnd) {
        this.serverEnd = serverEnd;
        this.clientEnd = clientEnd;
    }

    public void sendToClient(Identifier channel, FriendlyByteBuf data) {
        if (isConnected()) {
            clientEnd.accept(channel, data);
        }
    }

    public void sendToServer(Identifier channel, FriendlyByteBuf data) {
        if (isConnected()) {
            serverEnd.accept(channel, data);
        }
    }

    /**
     * Only records the reason, unlike Minecraft, which closes the channel; later sends are
     * dropped.
     */
    public void disconnect(Component reason) {
        disconnectReason = reason;
    }

    public boolean isConnected() {
        return disconnectReason == null;
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }
}
