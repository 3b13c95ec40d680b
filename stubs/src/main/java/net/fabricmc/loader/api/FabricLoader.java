// Stand-in for Fabric Loader: the game's directories and the Minecraft version, set by the host at each start.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public final class FabricLoader {

    private static FabricLoader instance;

    private final Path gameDir;
    private final String minecraftVersion;

    private FabricLoader(Path gameDir, String minecraftVersion) {
        this.gameDir = gameDir;
        this.minecraftVersion = minecraftVersion;
    }

    /** Called by the host at each start. */
    public static void start(Path gameDir, String minecraftVersion) {
        instance = new FabricLoader(gameDir, minecraftVersion);
    }

    public static FabricLoader getInstance() {
        // Null until start runs; in Fabric Loader it exists before mods load.
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Only "minecraft" is known: the host's Minecraft version. */
    public Optional<ModContainer> getModContainer(String id) {
        return "minecraft".equals(id)
                ? Optional.of(new ModContainer(new ModMetadata(new Version(minecraftVersion))))
                : Optional.empty();
    }

    // Each component is named as the loader's getter, so that its accessor is that getter.
    public record ModContainer(ModMetadata getMetadata) {
    }

    public record ModMetadata(Version getVersion) {
    }

    public record Version(String getFriendlyString) {
    }
}
