// Stand-in for Fabric API's received-message events.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {

    /** A message from the server that is not a player's chat. */
    public static final Event<Game> GAME = new Event<>();

    private ClientReceiveMessageEvents() {
    }

    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
