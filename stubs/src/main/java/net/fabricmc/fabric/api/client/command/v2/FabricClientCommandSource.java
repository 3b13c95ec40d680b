// Stand-in for Fabric API's client command source: replies are shown to the player. They take the base text
// class, so that a Component from the 26.x client and a class_2561 from the 1.21.11 client both fit.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.class_2561;

import java.util.function.Consumer;

public class FabricClientCommandSource {

    private final Minecraft client;
    private final Consumer<String> screen;

    public FabricClientCommandSource(Minecraft client, Consumer<String> screen) {
        this.client = client;
        this.screen = screen;
    }

    public void sendFeedback(class_2561 message) {
        screen.accept(message.getString());
    }

    /**
     * Shown like feedback; Fabric shows errors in red.
     */
    public void sendError(class_2561 message) {
        screen.accept(message.getString());
    }

    public Minecraft getClient() {
        return client;
    }
}
