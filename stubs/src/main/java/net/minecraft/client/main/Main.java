// Stand-in for the game's start class: a host that loads the mods on the class path, joins the stand-in server
// and runs 20 ticks a second, taking typed lines from standard input and printing what the player is shown.
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Unlike Minecraft's start class, which launches the game, this one is a host: it loads mods from
 * the class path, joins the in-memory server, and drives ticks, typed commands and the disconnect
 * through the mods' registered listeners.
 */
public class Main {

    private final Minecraft client = new Minecraft();
    private final CommandDispatcher<FabricClientCommandSource> commands = new CommandDispatcher<>();
    private final GameServer server = new GameServer();
    private final List<String> shown = new ArrayList<>();
    private final String username;
    private final String address;
    private final BigDecimal balance;

    private Main(String username, String address, BigDecimal balance) {
        this.username = username;
        this.address = address;
        this.balance = balance;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new LinkedHashMap<>();
        options.put("--version", "1.21.11");
        options.put("--gameDir", "run");
        options.put("--username", "Alt1");
        options.put("--server", "play.example.org");
        options.put("--balance", "1234.56");
        for (int i = 0; i < args.length; i += 2) {
            // An unknown option or a missing value exits with status 2 here, unlike Minecraft's,
            // which lets unrecognised options through.
            if (!options.containsKey(args[i]) || i + 1 >= args.length) {
                System.err.println("Usage: Main [option value]..., options " + options);
                System.exit(2);
            }
            options.put(args[i], args[i + 1]);
        }
        Main host = start(Path.of(options.get("--gameDir")), options.get("--version"), options.get("--username"),
                options.get("--server"), new BigDecimal(options.get("--balance")));
        host.join();

        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        AtomicBoolean ended = new AtomicBoolean();
        Thread keyboard = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    typed.add(line);
                }
            } catch (IOException e) {
                System.err.println("Could not read the keyboard: " + e);
            }
            ended.set(true);
        });
        keyboard.setDaemon(true);
        keyboard.start();
        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            boolean end = ended.get();
            for (String line = typed.poll(); line != null; line = typed.poll()) {
                host.type(line);
            }
            host.tick(1);
            if (end) {
                host.disconnect();
                return;
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    /**
     * Clears the previous start's listeners, loads every fabric.mod.json on the class path, calls its client
     * entrypoints for Minecraft {@code version} and registers their commands. {@code server} "none" is single-player.
     */
    public static Main start(Path gameDir, String version, String username, String server, BigDecimal balance)
            throws IOException, ReflectiveOperationException {
        for (Event<?> event : List.<Event<?>>of(ClientPlayConnectionEvents.JOIN, ClientPlayConnectionEvents.DISCONNECT,
                ClientTickEvents.END_CLIENT_TICK, ClientReceiveMessageEvents.GAME, ClientCommandRegistrationCallback.EVENT)) {
            event.clear();
        }
        FabricLoader.start(gameDir, version);
        Main host = new Main(username, "none".equals(server) ? null : server, balance);
        Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) {
                    continue;
                }
                // Each client entrypoint must be a plain class name here, unlike Fabric Loader,
                // which also accepts an object naming a language adapter.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                    Class<?> type = Class.forName(entrypoint.getAsString(), true, Main.class.getClassLoader());
                    ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
                }
            }
        }
        for (ClientCommandRegistrationCallback callback : ClientCommandRegistrationCallback.EVENT.listeners()) {
            // Registry access is null here, unlike Fabric API, which passes a command build
            // context.
            callback.register(host.commands, null);
        }
        return host;
    }

    /** Joins the server, or the single-player world with no current server entry. */
    public void join() {
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        ClientPacketListener connection = new ClientPacketListener(command -> server.command(username, command));
        server.join(username, balance);
        client.connect(new LocalPlayer(profile, this::show), connection, address == null ? null : new ServerData(address));
        for (ClientPlayConnectionEvents.Join listener : ClientPlayConnectionEvents.JOIN.listeners()) {
            // The packet sender is null here, unlike Fabric API, which passes one.
            listener.onPlayReady(connection, null, client);
        }
    }

    public void disconnect() {
        ClientPacketListener connection = client.getConnection();
        if (connection == null) {
            return;
        }
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(connection, client);
        }
        client.connect(null, null, null);
        server.takeReplies();
    }

    /** Each tick hands the server's replies to the player and the mods, then ends the client tick. */
    public void tick(int times) {
        for (int i = 0; i < times; i++) {
            if (client.getConnection() != null) {
                for (String reply : server.takeReplies()) {
                    show(reply);
                    for (ClientReceiveMessageEvents.Game listener : ClientReceiveMessageEvents.GAME.listeners()) {
                        listener.onReceiveGameMessage(Component.literal(reply), false);
                    }
                }
            }
            for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                listener.onEndTick(client);
            }
        }
    }

    /** A typed /command: a registered client command runs here, any other goes to the server. */
    public void type(String line) {
        if (!line.startsWith("/")) {
            return;
        }
        String command = line.substring(1);
        if (commands.knows(command.trim().split(" ")[0])) {
            try {
                commands.execute(command, new FabricClientCommandSource(client, this::show));
            } catch (IllegalArgumentException e) {
                show(e.getMessage());
            }
        } else if (client.getConnection() != null) {
            client.getConnection().sendCommand(command);
        }
    }

    /** What the player was shown, one line each, colour codes stripped. */
    public List<String> shown() {
        return List.copyOf(shown);
    }

    public GameServer server() {
        return server;
    }

    private void show(String text) {
        String plain = text.replaceAll("§.", "");
        shown.add(plain);
        System.out.println(plain);
    }
}
