// Stand-in for Minecraft's local player under its intermediary name; LocalPlayer is its Mojang-named twin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

public class class_746 {

    private final GameProfile profile;
    private final Consumer<String> screen;

    /** {@code screen} shows a message to the player. */
    public class_746(GameProfile profile, Consumer<String> screen) {
        this.profile = profile;
        this.screen = screen;
    }

    public GameProfile method_7334() {
        return profile;
    }

    /** Shows a message in chat, or above the hotbar when {@code overlay}; both are shown the same here. */
    public void method_7353(class_2561 message, boolean overlay) {
        screen.accept(message.getString());
    }
}
