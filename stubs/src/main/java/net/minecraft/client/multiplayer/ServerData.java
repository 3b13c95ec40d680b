// Stand-in for Minecraft's server list entry under its Mojang name; ip and field_3761 hold the same address.
package net.minecraft.client.multiplayer;

import net.minecraft.class_642;

public class ServerData extends class_642 {

    public String ip;

    public ServerData(String address) {
        super(address);
        this.ip = address;
    }
}
