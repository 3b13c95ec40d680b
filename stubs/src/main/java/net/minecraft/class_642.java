// Stand-in for Minecraft's server list entry under its intermediary name; ServerData is its Mojang-named twin.
package net.minecraft;

public class class_642 {

    /** The server's address as the player typed it. */
    public String field_3761;

    public class_642(String address) {
        this.field_3761 = address;
    }
}
