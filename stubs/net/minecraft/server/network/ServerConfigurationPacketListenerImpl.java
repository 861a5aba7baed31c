// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl (not served by any registry): the
// server's side of a player's configuration phase.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerConfigurationPacketListenerImpl {
    public final Connection connection;
    private final GameProfile profile;

    public ServerConfigurationPacketListenerImpl(Connection connection, GameProfile profile) {
        this.connection = connection;
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
