// Stand-in for Minecraft's ServerConfigurationPacketListenerImpl (not served by any registry): the
// server's side of a player's configuration phase. It hands out the Connection through a public
// getter and keeps the profile in a private field, with no public getter.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;

public class ServerConfigurationPacketListenerImpl {
    private final Connection connection;
    private final GameProfile profile;

    public ServerConfigurationPacketListenerImpl(Connection connection, GameProfile profile) {
        this.connection = connection;
        this.profile = profile;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Sends no disconnect packet, unlike Minecraft's.
     */
    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }
}
