// Stand-in for Minecraft's client connection under its intermediary name; ClientPacketListener is its Mojang-named twin.
package net.minecraft;

import java.util.function.Consumer;

public class class_634 {

    private final Consumer<String> server;

    /** {@code server} receives each command sent, without its slash. */
    public class_634(Consumer<String> server) {
        this.server = server;
    }

    public void method_45730(String command) {
        server.accept(command);
    }
}
