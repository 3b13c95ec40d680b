// Stand-in for Minecraft's local player under its Mojang name.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.class_746;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public class LocalPlayer extends class_746 {

    /**
     * Built from a profile and a message sink here, unlike Minecraft, whose constructor takes the
     * client, level and connection.
     */
    public LocalPlayer(GameProfile profile, Consumer<String> screen) {
        super(profile, screen);
    }

    public GameProfile getGameProfile() {
        return method_7334();
    }

    public void sendSystemMessage(Component message) {
        method_7353(message, false);
    }
}
