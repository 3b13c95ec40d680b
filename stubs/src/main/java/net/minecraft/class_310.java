// Stand-in for Minecraft's client class under its intermediary name; Minecraft is its Mojang-named twin.
package net.minecraft;

public abstract class class_310 {

    /** The player, null while not in a world; the same object as Minecraft.player. */
    public class_746 field_1724;

    /** The connection to the server, null while not connected. */
    public abstract class_634 method_1562();

    /** The server entry played on, null in single-player. */
    public abstract class_642 method_1558();
}
