/*
 * Runs a client-side state machine that moves an alt account's in-game money to the configured
 * main account. It starts after joining an allowed server as an allowed account, or at once on
 * /autopay now. The join and disconnect handlers start and reset a run, the end-of-tick handler
 * moves between phases by counting ticks, and the chat handler fills the first or second candidate
 * list only while a phase is listening. All per-run state lives in fields that reset clears. The
 * /autopay commands change the Config and save it, or reload it from disk.
 */
package com.mibelix;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

public class MibeLixClient26 implements ClientModInitializer {
    private static final String PREFIX = "[AutoPay] ";
    private static final String RED = "§c";
    private static final String GREEN = "§a";
    private static final String YELLOW = "§e";
    private static final String GRAY = "§7";
    /**
     * At the 20 ticks per second used by the seconds conversions below, each balance command is
     * followed by two seconds of listening before the collected lines are judged.
     */
    private static final int LISTEN_TICKS = 40;
    private static final int PAY_DELAY_TICKS = 10;
    /**
     * Caps each candidate list; lines past 30 are dropped, so a burst of chat cannot grow them
     * without limit.
     */
    private static final int MAX_LINES = 30;

    /**
     * In IDLE, tick and onGameMessage do nothing; WAITING counts down to a balance request,
     * FIRST_BAL and SECOND_BAL listen, and PAY_DELAY holds off the pay command.
     */
    private enum Phase { IDLE, WAITING, FIRST_BAL, SECOND_BAL, PAY_DELAY }

    private Path configFile;
    private Config config;

    private Phase phase = Phase.IDLE;
    /**
     * Ticks since the current phase began; every phase change sets it back to 0.
     */
    private int ticks;
    /**
     * The WAITING threshold, set by start from joinDelaySeconds or by failAttempt from
     * retrySeconds.
     */
    private int waitTicks;
    private int attempt;
    /**
     * A manual run skips the enabled, server and account checks and gets no retries.
     */
    private boolean manual;
    private String selfName = "";

    private final List<BalanceParser.Candidate> first = new ArrayList<>();
    private final List<BalanceParser.Candidate> second = new ArrayList<>();
    /**
     * Set by finishReading and used by sendPay; payLine is only echoed to the player.
     */
    private String payAmount;
    private String payLine;

    @Override
    public void onInitializeClient() {
        configFile = FabricLoader.getInstance().getConfigDir().resolve("mibelix.json");
        config = Config.load(configFile);

        // The enabled flag is checked again in askBalance after the delay, so /autopay off during
        // WAITING still stops the run.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, minecraft) -> {
            if (config.enabled) start(false);
        });
        // Resets only when no connection remains or the disconnecting listener is the current one,
        // so a late disconnect from an old connection leaves a run on the new one alone.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, minecraft) -> {
            ClientPacketListener current = minecraft.getConnection();
            if (current == null || current == listener) reset();
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientReceiveMessageEvents.GAME.register(this::onGameMessage);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) ->
                dispatcher.register(ClientCommands.literal("autopay")
                        .executes(c -> status(c.getSource()))
                        .then(ClientCommands.literal("setup")
                                .then(ClientCommands.argument("main", StringArgumentType.word())
                                        .executes(c -> setup(c.getSource(), StringArgumentType.getString(c, "main")))))
                        .then(ClientCommands.literal("now").executes(c -> runNow(c.getSource())))
                        .then(ClientCommands.literal("on").executes(c -> setEnabled(c.getSource(), true)))
                        .then(ClientCommands.literal("off").executes(c -> setEnabled(c.getSource(), false)))
                        .then(ClientCommands.literal("status").executes(c -> status(c.getSource())))
                        .then(ClientCommands.literal("reload").executes(c -> reload(c.getSource())))));
    }

    /**
     * Resets first, so any run in progress is dropped. Example: joinDelaySeconds 3.0 gives 60
     * ticks; a manual run gets 0, and askBalance fires on the first tick because ticks becomes 1.
     */
    private void start(boolean manualRun) {
        reset();
        manual = manualRun;
        waitTicks = manualRun ? 0 : (int) Math.round(config.joinDelaySeconds * 20.0);
        phase = Phase.WAITING;
    }

    private void reset() {
        phase = Phase.IDLE;
        ticks = 0;
        waitTicks = 0;
        attempt = 0;
        manual = false;
        first.clear();
        second.clear();
        payAmount = null;
        payLine = null;
    }

    /**
     * While the player or connection is missing, the tick returns before counting, so the phase
     * timers pause rather than run out.
     */
    private void tick(Minecraft minecraft) {
        if (phase == Phase.IDLE) return;
        if (minecraft.player == null || minecraft.getConnection() == null) return;
        ticks++;

        switch (phase) {
            case WAITING -> { if (ticks >= waitTicks) askBalance(minecraft); }
            case FIRST_BAL -> {
                // Always waits the full 40 ticks, even if a candidate arrived early, so every
                // balance line has time to come in.
                if (ticks < LISTEN_TICKS) return;
                if (first.isEmpty()) { failAttempt(minecraft); return; }
                if (config.confirmTwice) {
                    // With confirmTwice, the same command is sent again and the lines it produces
                    // land in the second list.
                    minecraft.getConnection().sendCommand(config.balanceCommand);
                    phase = Phase.SECOND_BAL;
                    ticks = 0;
                } else {
                    finishReading(minecraft, BalanceParser.best(first));
                }
            }
            case SECOND_BAL -> {
                if (ticks < LISTEN_TICKS) return;
                finishReading(minecraft, BalanceParser.decide(first, second));
            }
            case PAY_DELAY -> { if (ticks >= PAY_DELAY_TICKS) sendPay(minecraft); }
        }
    }

    /**
     * Manual runs refuse only when logged in as the main; automatic runs end without a message on
     * any failed check.
     */
    private void askBalance(Minecraft minecraft) {
        ClientPacketListener connection = minecraft.getConnection();
        if (minecraft.player == null || connection == null) { reset(); return; }
        selfName = minecraft.player.getGameProfile().name();

        if (manual) {
            if (selfName.equalsIgnoreCase(config.mainAccount)) {
                tell(minecraft, "You're logged in as " + config.mainAccount + " (the main), so there's nothing to send.", RED);
                reset();
                return;
            }
        } else {
            String server = serverAddress(minecraft);
            if (!config.enabled || server == null) { reset(); return; }
            if (!config.isAllowedServer(server)) { reset(); return; }
            if (!config.isAllowedAccount(selfName)) { reset(); return; }
        }

        // Clears both lists so a retry is judged only on its own lines.
        first.clear();
        second.clear();
        connection.sendCommand(config.balanceCommand);
        phase = Phase.FIRST_BAL;
        ticks = 0;
    }

    private void onGameMessage(Component message, boolean overlay) {
        List<BalanceParser.Candidate> bucket;
        if (phase == Phase.FIRST_BAL) bucket = first;
        else if (phase == Phase.SECOND_BAL) bucket = second;
        else return;

        // Both our own name and the main's name go to the parser with each line.
        BalanceParser.Candidate candidate = BalanceParser.candidate(
                message.getString(), overlay, config.balanceKeywords, config.balanceRegex, List.of(selfName, config.mainAccount));
        if (candidate == null || bucket.size() >= MAX_LINES) return;
        bucket.add(candidate);
        log("money line (score " + candidate.score() + "): " + candidate.line());
    }

    /**
     * Gives up when the payable amount is zero or below minimumToPay. Example: minimumToPay 1.0
     * and a payable 0.50 ends the run with a gray message showing the raw balance.
     */
    private void finishReading(Minecraft minecraft, BalanceParser.Candidate chosen) {
        if (chosen == null) { failAttempt(minecraft); return; }
        log("using balance line: " + chosen.line());

        BigDecimal amount = BalanceParser.payable(
                chosen.amount(), config.trimRoundedBalance, BigDecimal.valueOf(config.keepOnAlt), config.wholeNumbersOnly);
        if (amount.signum() <= 0 || amount.compareTo(BigDecimal.valueOf(config.minimumToPay)) < 0) {
            tell(minecraft, "Balance is " + BalanceParser.format(chosen.amount().value()) + ", nothing to send.", GRAY);
            reset();
            return;
        }

        payAmount = BalanceParser.format(amount);
        payLine = chosen.line();
        phase = Phase.PAY_DELAY;
        ticks = 0;
    }

    /**
     * Manual runs get no retries. Example: with retrySeconds [10, 30, 60, 120], the first failure
     * waits 200 ticks and sets attempt to 1; the fifth failure finds attempt equal to the size and
     * gives up.
     */
    private void failAttempt(Minecraft minecraft) {
        List<Integer> retries = manual ? List.of() : config.retrySeconds;
        if (attempt < retries.size()) {
            waitTicks = retries.get(attempt) * 20;
            log("could not read the balance (try " + (attempt + 1) + "), trying again in " + retries.get(attempt) + "s");
            attempt++;
            phase = Phase.WAITING;
            ticks = 0;
            return;
        }
        tell(minecraft, "Couldn't read your balance after /" + config.balanceCommand + ", so nothing was paid.", RED);
        // The set drops duplicate lines across both readings and keeps their first-seen order; at
        // most three are shown, each cut to 90 characters.
        LinkedHashSet<String> shown = new LinkedHashSet<>();
        for (BalanceParser.Candidate c : first) shown.add(c.line());
        for (BalanceParser.Candidate c : second) shown.add(c.line());
        int n = 0;
        for (String line : shown) {
            if (n++ >= 3) break;
            tell(minecraft, "saw: " + (line.length() > 90 ? line.substring(0, 90) + "..." : line), GRAY);
        }
        reset();
    }

    /**
     * Config.load keeps payCommand holding both placeholders, so the substitution fills the
     * recipient and amount; afterwards the run ends, and the next one needs a join or /autopay
     * now.
     */
    private void sendPay(Minecraft minecraft) {
        ClientPacketListener connection = minecraft.getConnection();
        if (connection == null || payAmount == null || config.mainAccount.isEmpty()) { reset(); return; }
        String command = config.payCommand
                .replace("%player%", config.mainAccount)
                .replace("%amount%", payAmount);
        connection.sendCommand(command);
        tell(minecraft, "Sent /" + command, GREEN);
        tell(minecraft, "balance read from: " + payLine, GRAY);
        log("sent /" + command);
        reset();
    }

    /**
     * Tries the mapped call first; a LinkageError means that member is missing at runtime, and the
     * reflective lookups by name follow. Returns null when no server address can be found.
     */
    private static String serverAddress(Minecraft minecraft) {
        // Falls back to reflection if the mapped method or field is missing at runtime.
        try {
            ServerData data = minecraft.getCurrentServer();
            return data == null ? null : data.ip;
        } catch (LinkageError ignored) {
        }
        Object server = invokeAny(minecraft, "getCurrentServer", "getServerData");
        if (server == null) server = invokeAny(minecraft.getConnection(), "getServerData");
        if (server == null) return null;
        try {
            return (String) server.getClass().getField("ip").get(server);
        } catch (ReflectiveOperationException ignored) {
        }
        Object ip = invokeAny(server, "ip");
        return ip instanceof String s ? s : null;
    }

    /**
     * Calls each named public no-argument method in turn and returns the first call that doesn't
     * throw, even when that call returns null.
     */
    private static Object invokeAny(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                return target.getClass().getMethod(name).invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    /**
     * Messages are dropped when there is no player; a LinkageError sends them to standard output
     * instead.
     */
    private static void tell(Minecraft minecraft, String message, String color) {
        if (minecraft.player == null) return;
        try {
            minecraft.player.sendSystemMessage(Component.literal(color + PREFIX + message));
        } catch (LinkageError e) {
            log(message);
        }
    }

    private static void log(String message) {
        System.out.println("[MibeLix] " + message);
    }

    /**
     * Returns 0 on a rejected name or when not on a server, and 1 on success.
     */
    private int setup(FabricClientCommandSource source, String name) {
        if (!Config.isValidName(name)) {
            source.sendError(Component.literal(PREFIX + "That doesn't look like a player name."));
            return 0;
        }
        String server = serverAddress(source.getClient());
        if (server == null) {
            source.sendError(Component.literal(PREFIX + "Join your server first, then run this command there."));
            return 0;
        }
        config.mainAccount = name;
        // If the server list was empty, it now holds only this server, which limits automatic runs
        // to it.
        config.addServer(server);
        config.enabled = true;
        config.save(configFile);
        source.sendFeedback(Component.literal(GREEN + PREFIX + "Done. Main account: " + name
                + ", server: " + Config.normalizeServer(server)
                + ". It now only runs on this server. Type /autopay now to try it."));
        return 1;
    }

    private int runNow(FabricClientCommandSource source) {
        // Restarts even in the middle of a run, throwing away what that run had collected.
        start(true);
        return 1;
    }

    private int setEnabled(FabricClientCommandSource source, boolean enabled) {
        // Saved at once; a run already past askBalance goes on to the end.
        config.enabled = enabled;
        config.save(configFile);
        source.sendFeedback(Component.literal((enabled ? GREEN : YELLOW) + PREFIX
                + "Automatic pay on join is now " + (enabled ? "ON" : "OFF") + "."));
        return 1;
    }

    private int status(FabricClientCommandSource source) {
        String servers = config.servers.isEmpty() ? "any" : String.join(", ", config.servers);
        source.sendFeedback(Component.literal(YELLOW + PREFIX + (config.enabled ? "ON" : "OFF")
                + " | main: " + config.mainAccount + " | servers: " + servers));
        source.sendFeedback(Component.literal(GRAY + "/autopay setup <main> | now | on | off | reload"));
        return 1;
    }

    private int reload(FabricClientCommandSource source) {
        // Load writes the file back when it could be read; the next step of a running run already
        // uses the new settings.
        config = Config.load(configFile);
        source.sendFeedback(Component.literal(GREEN + PREFIX + "Config reloaded."));
        return 1;
    }
}
