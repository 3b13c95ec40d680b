// Stand-in for Minecraft's client class under its Mojang name; each value is kept under both names.
package net.minecraft.client;

import net.minecraft.class_310;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft extends class_310 {

    public LocalPlayer player;
    private ClientPacketListener connection;
    private ServerData currentServer;

    /** Set by the host on joining, and with nulls on leaving. */
    public void connect(LocalPlayer player, ClientPacketListener connection, ServerData server) {
        this.player = player;
        // Two fields here, one in the game; set both together.
        this.field_1724 = player;
        this.connection = connection;
        this.currentServer = server;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    @Override
    public ClientPacketListener method_1562() {
        return connection;
    }

    @Override
    public ServerData method_1558() {
        return currentServer;
    }
}
