// Stand-in for Minecraft's client connection under its Mojang name.
package net.minecraft.client.multiplayer;

import net.minecraft.class_634;

import java.util.function.Consumer;

public class ClientPacketListener extends class_634 {

    public ClientPacketListener(Consumer<String> server) {
        super(server);
    }

    public void sendCommand(String command) {
        method_45730(command);
    }
}
