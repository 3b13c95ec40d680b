/*
 * Automatically sends an account's in-game balance to a configured main account. When the client
 * joins a server with the feature enabled, or the player runs /autopay now, the code waits a short
 * delay and sends the configured balance command. It then collects scored balance lines from chat
 * into candidate lists, optionally querying twice, and turns the chosen line into an amount. It
 * fills that amount into the configured pay command and watches chat for a line confirming the
 * payment. A Phase state machine advances once per client tick, while the chat listener fills the
 * lists and flags that the tick reads; the /autopay subcommands edit, save and reload the config.
 */
package com.mibelix;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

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

/**
 * Holds the whole run state in instance fields shared by the tick handler, the chat listener and
 * the command handlers, all of which run on the client thread.
 */
public class MibeLixClient26 implements ClientModInitializer {
    /**
     * checkPaid also uses the trimmed prefix to skip chat lines that begin with it.
     */
    private static final String PREFIX = "[AutoPay] ";
    /**
     * Legacy section-sign formatting codes, placed before the prefix so the whole message takes
     * the colour.
     */
    private static final String RED = "§c";
    private static final String GREEN = "§a";
    private static final String YELLOW = "§e";
    private static final String GRAY = "§7";

    /**
     * Listening window for one balance query: 20 ticks, one second at the normal 20 ticks per
     * second, unless the replies settle sooner.
     */
    private static final int LISTEN_TICKS = 20;
    /** Maximum quick re-sends of the balance command while no reply has arrived. */
    private static final int FAST_RESENDS = 20;
    /** Quiet ticks after the last matching line before a reading counts as settled. */
    private static final int SETTLE_TICKS = 1;
    /**
     * Minimum ticks spent in PAY_DELAY; BAL_TO_PAY_TICKS must also have passed before /pay is
     * sent.
     */
    private static final int PAY_DELAY_TICKS = 1;
    /** Minimum ticks between the last balance query and /pay. */
    private static final int BAL_TO_PAY_TICKS = 20;
    /**
     * Ticks to wait for a payment confirmation line: 60 ticks, about three seconds.
     */
    private static final int CONFIRM_TICKS = 60;

    /** Current config version; a saved config older than this is upgraded when it is loaded. */
    private static final int CONFIG_VERSION = 4;

    /** Seconds to wait after joining before asking for the balance, set by the config upgrade. */
    private static final double JOIN_DELAY = 1.5;

    /** Most candidate lines kept per balance query. */
    private static final int MAX_LINES = 30;

    /**
     * Set once at init and reused by every save and reload.
     */
    private Path configFile;
    private Config config;
    private Phase phase = Phase.IDLE;
    /**
     * Ticks counted in the current phase; each phase change sets it back to zero.
     */
    private int ticks;
    /**
     * Ticks to stay in WAITING, taken from the join delay or from a retry delay.
     */
    private int waitTicks;
    /**
     * Index of the next entry in retrySeconds; askBalance leaves it alone so retries keep
     * counting.
     */
    private int attempt;
    /**
     * Value of ticks when the last candidate was added, used by settled().
     */
    private int lastLineTick;
    /**
     * Quick re-sends made in the current FIRST_BAL query.
     */
    private int resends;
    /** Counts client ticks since the mod was initialized. */
    private long clock;
    /** clock value when the balance query was last sent. */
    private long lastBalClock;
    /**
     * Pay command that was sent, kept for the success and failure messages.
     */
    private String sentPay;
    /**
     * Set by checkPaid from the chat event and read on the next tick in CONFIRM.
     */
    private boolean confirmed;
    /** Chat lines received after /pay, kept for the failure report. */
    private final List<String> afterPay = new ArrayList<>();
    /**
     * True for /autopay now runs, which skip the join delay, the allowlists and the retries.
     */
    private boolean manual;
    /**
     * Filled in askBalance and passed to the parser with the main account name; reset() keeps it.
     */
    private String selfName = "";

    /** Candidate lines from the first balance query. */
    private final List<BalanceParser.Candidate> first = new ArrayList<>();
    /** Candidate lines from the second balance query. */
    private final List<BalanceParser.Candidate> second = new ArrayList<>();
    /** Amount to pay and the balance line it came from. */
    private String payAmount;
    private String payLine;

    @Override
    public void onInitializeClient() {
        // The config lives in the Fabric config directory as mibelix.json.
        configFile = FabricLoader.getInstance().getConfigDir().resolve("mibelix.json");
        config = Config.load(configFile);
        // Upgrading right after loading means every later read sees current-version fields.
        upgradeConfig();

        // A join starts an automatic run only while the config is enabled.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, mc) -> {
            if (config.enabled) start(false);
        });
        // Only reset if no newer connection has replaced this one.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, mc) -> {
            ClientPacketListener current = mc.getConnection();
            if (current == null || current == listener) reset();
        });

        // Registered as a method reference so tick runs at the end of every client tick, even
        // while idle, which keeps clock moving.
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientReceiveMessageEvents.GAME.register(this::onGameMessage);

        // A bare /autopay shows the status, the same as /autopay status.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) ->
                dispatcher.register(ClientCommands.literal("autopay")
                        .executes(ctx -> status(ctx.getSource()))
                        .then(ClientCommands.literal("setup")
                                .then(ClientCommands.argument("main", StringArgumentType.word())
                                        .executes(ctx -> setup(ctx.getSource(), StringArgumentType.getString(ctx, "main")))))
                        .then(ClientCommands.literal("now").executes(ctx -> runNow(ctx.getSource())))
                        .then(ClientCommands.literal("on").executes(ctx -> setEnabled(ctx.getSource(), true)))
                        .then(ClientCommands.literal("off").executes(ctx -> setEnabled(ctx.getSource(), false)))
                        .then(ClientCommands.literal("status").executes(ctx -> status(ctx.getSource())))
                        .then(ClientCommands.literal("reload").executes(ctx -> reload(ctx.getSource())))
                ));
    }

    /** Brings an older saved config up to date with the current version. */
    private void upgradeConfig() {
        // An up-to-date config is neither changed nor rewritten.
        if (config.configVersion >= CONFIG_VERSION) return;

        // Only configs older than version 2 get these two values; versions 2 and 3 keep what they
        // saved.
        if (config.configVersion < 2) {
            config.confirmTwice = false;
            config.wholeNumbersOnly = true;
        }

        // Every upgrade overwrites the join delay with 1.5 seconds, whatever was saved.
        config.joinDelaySeconds = JOIN_DELAY;
        config.configVersion = CONFIG_VERSION;
        // A config flagged unreadable is upgraded in memory only, so the file on disk is not
        // overwritten.
        if (!config.unreadable) config.save(configFile);
        log("config upgraded: joinDelaySeconds=" + JOIN_DELAY
                + ", confirmTwice=" + config.confirmTwice + ", wholeNumbersOnly=" + config.wholeNumbersOnly);
    }

    /** Candidate lines have stopped arriving. */
    private boolean settled(List<BalanceParser.Candidate> found) {
        // Needs at least one line and a quiet gap; e.g. a line added at ticks 5 sets lastLineTick
        // 5, and at ticks 6 the gap 6 - 5 = 1 meets SETTLE_TICKS.
        return !found.isEmpty() && ticks - lastLineTick >= SETTLE_TICKS;
    }

    private void start(boolean manual) {
        // Runs before the flag is set, because reset() clears manual.
        reset();
        this.manual = manual;
        // Seconds become ticks at 20 per second: the default 1.5 s gives 30 ticks, and manual runs
        // start on the first tick.
        waitTicks = manual ? 0 : (int) Math.round(config.joinDelaySeconds * 20);
        phase = Phase.WAITING;
    }

    /**
     * Clears the run state but keeps clock, lastBalClock, selfName and the config.
     */
    private void reset() {
        phase = Phase.IDLE;
        ticks = 0;
        waitTicks = 0;
        attempt = 0;
        lastLineTick = 0;
        resends = 0;
        sentPay = null;
        confirmed = false;
        afterPay.clear();
        manual = false;
        first.clear();
        second.clear();
        payAmount = null;
        payLine = null;
    }

    private void tick(Minecraft mc) {
        // clock advances even while idle, so the gap between the last balance query and /pay is
        // measured in real client ticks.
        clock++;
        if (phase == Phase.IDLE) return;
        // Phase ticks pause while there is no player or connection.
        if (mc.player == null || mc.getConnection() == null) return;
        ticks++;

        switch (phase) {
            case WAITING -> {
                if (ticks >= waitTicks) askBalance(mc);
            }
            case FIRST_BAL -> {
                // Waits for the full window or for replies to settle; with no reply at all this
                // waits the full 20 ticks.
                if (ticks < LISTEN_TICKS && !settled(first)) return;

                // One send plus up to 20 re-sends, each with a 20-tick window, gives at most 21
                // windows (about 420 ticks) before the attempt fails.
                if (first.isEmpty() && resends < FAST_RESENDS) {
                    resends++;
                    log("no /" + config.balanceCommand + " reply yet, re-sending (" + resends + "/" + FAST_RESENDS + ")");
                    mc.getConnection().sendCommand(config.balanceCommand);
                    lastBalClock = clock;
                    ticks = 0;
                    lastLineTick = 0;
                    return;
                }

                if (first.isEmpty()) failAttempt(mc);
                else if (config.confirmTwice) {
                    // The second query also refreshes lastBalClock, so /pay waits 20 ticks after
                    // this query rather than after the first.
                    mc.getConnection().sendCommand(config.balanceCommand);
                    lastBalClock = clock;
                    phase = Phase.SECOND_BAL;
                    ticks = 0;
                    lastLineTick = 0;
                } else {
                    finishReading(mc, BalanceParser.best(first));
                }
            }
            case SECOND_BAL -> {
                if (ticks < LISTEN_TICKS && !settled(second)) return;
                // No empty check here; a null result from decide makes finishReading fail the
                // attempt.
                finishReading(mc, BalanceParser.decide(first, second));
            }
            case PAY_DELAY -> {
                // Both conditions must hold; e.g. a reply that settles 3 ticks after the query
                // still delays /pay until clock is 20 ticks past lastBalClock.
                if (ticks >= PAY_DELAY_TICKS && clock - lastBalClock >= BAL_TO_PAY_TICKS) sendPay(mc);
            }
            case CONFIRM -> {
                // The confirmed flag may have been set by a chat message between ticks.
                if (confirmed) {
                    tell(mc, "Paid " + config.mainAccount + " (/" + sentPay + ")", GREEN);
                    reset();
                } else if (ticks >= CONFIRM_TICKS) {
                    confirmFailed(mc);
                }
            }
            default -> { }
        }
    }

    // ---------- main flow ----------

    private void askBalance(Minecraft mc) {
        // The player and connection are checked again because the wait may have outlasted them.
        ClientPacketListener connection = mc.getConnection();
        if (mc.player == null || connection == null) { reset(); return; }
        // Refreshed on every query, including retries.
        selfName = mc.player.getGameProfile().name();

        if (manual) {
            // Manual run: the server and account allowlists are bypassed on purpose.
            if (selfName.equalsIgnoreCase(config.mainAccount)) {
                tell(mc, "You're logged in as " + config.mainAccount + " (the main), so there's nothing to send.", RED);
                reset();
                return;
            }
        } else {
            // Automatic run: both the server and the account must be allowed.
            String server = serverAddress(mc);
            // enabled is checked again because it can be turned off during the join delay.
            if (!config.enabled || server == null) { reset(); return; }
            if (!config.isAllowedServer(server) || !config.isAllowedAccount(selfName)) { reset(); return; }
        }

        // Each query starts with empty lists and a fresh resend count.
        first.clear();
        second.clear();
        resends = 0;
        connection.sendCommand(config.balanceCommand);
        lastBalClock = clock;
        phase = Phase.FIRST_BAL;
        ticks = 0;
        lastLineTick = 0;
    }

    /** Collects balance candidates while a balance query is pending, and watches for the pay confirmation. */
    private void onGameMessage(Component message, boolean overlay) {
        // While confirming, every game message goes to checkPaid and none is read as a balance
        // line.
        if (phase == Phase.CONFIRM) {
            checkPaid(message.getString());
            return;
        }

        List<BalanceParser.Candidate> found;
        if (phase == Phase.FIRST_BAL) {
            found = first;
        } else if (phase == Phase.SECOND_BAL) {
            found = second;
        } else {
            return;
        }

        // A null candidate means the parser did not treat the line as a balance line.
        BalanceParser.Candidate candidate = BalanceParser.candidate(message.getString(), overlay, config.balanceKeywords,
                config.balanceRegex, List.of(selfName, config.mainAccount));
        // Lines beyond MAX_LINES are dropped and do not extend the settle window, since
        // lastLineTick only moves on an add.
        if (candidate != null && found.size() < MAX_LINES) {
            found.add(candidate);
            lastLineTick = ticks;
            log("money line (score " + candidate.score() + "): " + candidate.line());
        }
    }

    /** Turns the chosen balance line into an amount to pay, or stops when there is nothing to send. */
    private void finishReading(Minecraft mc, BalanceParser.Candidate candidate) {
        // A null candidate here means neither query gave a usable line.
        if (candidate == null) {
            failAttempt(mc);
            return;
        }
        log("using balance line: " + candidate.line());
        // The raw amount is adjusted by the trim, keep-on-alt and whole-number settings before the
        // checks below.
        BigDecimal value = BalanceParser.payable(candidate.amount(), config.trimRoundedBalance,
                BigDecimal.valueOf(config.keepOnAlt), config.wholeNumbersOnly);
        // The amount must be positive and at least minimumToPay; with minimumToPay 100, a payable
        // 99 leads to the nothing-to-send message.
        if (value.signum() > 0 && value.compareTo(BigDecimal.valueOf(config.minimumToPay)) >= 0) {
            payAmount = BalanceParser.format(value);
            payLine = candidate.line();
            phase = Phase.PAY_DELAY;
            ticks = 0;
            return;
        }
        // The message shows the parsed balance, not the adjusted amount.
        tell(mc, "Balance is " + BalanceParser.format(candidate.amount().value()) + ", nothing to send.", GRAY);
        reset();
    }

    /** Schedules a retry, or gives up and shows a few of the lines that were seen. */
    private void failAttempt(Minecraft mc) {
        // Manual runs get no retry list, so their first failure is final.
        List<Integer> delays = manual ? List.of() : config.retrySeconds;
        if (attempt < delays.size()) {
            // Retry delays are seconds; an entry of 5 waits 100 ticks.
            waitTicks = delays.get(attempt) * 20;
            log("could not read the balance (try " + (attempt + 1) + "), trying again in " + delays.get(attempt) + "s");
            attempt++;
            phase = Phase.WAITING;
            ticks = 0;
        } else {
            tell(mc, "Couldn't read your balance after /" + config.balanceCommand + ", so nothing was paid.", RED);
            // The set drops duplicate lines and keeps the first query's lines ahead of the
            // second's.
            LinkedHashSet<String> lines = new LinkedHashSet<>();
            for (BalanceParser.Candidate candidate : first) lines.add(candidate.line());
            for (BalanceParser.Candidate candidate : second) lines.add(candidate.line());
            int shown = 0;
            for (String seen : lines) {
                // At most three lines are shown, each cut to 90 characters.
                if (shown++ >= 3) break;
                tell(mc, "saw: " + (seen.length() > 90 ? seen.substring(0, 90) + "..." : seen), GRAY);
            }
            reset();
        }
    }

    private void sendPay(Minecraft mc) {
        ClientPacketListener connection = mc.getConnection();
        // The run stops if the connection, the amount or the main account name is missing.
        if (connection == null || payAmount == null || config.mainAccount.isEmpty()) { reset(); return; }

        // E.g. a pay command of "pay %player% %amount%" with main Steve and amount 1500 sends "pay
        // Steve 1500".
        String command = config.payCommand
                .replace("%player%", config.mainAccount)
                .replace("%amount%", payAmount);
        connection.sendCommand(command);
        log("sent /" + command + " (balance line: " + payLine + ")");
        sentPay = command;
        confirmed = false;
        afterPay.clear();
        phase = Phase.CONFIRM;
        ticks = 0;
    }

    private void checkPaid(String line) {
        // Drops each section sign and the character after it, removing colour codes.
        String plain = line.replaceAll("§.", "").trim();
        if (plain.isEmpty() || plain.startsWith(PREFIX.trim())) return;
        log("after /pay: " + plain);
        // Only the first 10 replies are kept for the failure report.
        if (afterPay.size() < 10) afterPay.add(plain);
        String text = BalanceParser.normalize(plain).toLowerCase(Locale.ROOT);
        // Any reply holding both "paid" and the main account name, compared in lower case, counts
        // as a confirmation.
        if (text.contains("paid") && text.contains(config.mainAccount.toLowerCase(Locale.ROOT))) {
            confirmed = true;
        }
    }

    private void confirmFailed(Minecraft mc) {
        tell(mc, "Sent /" + sentPay + " but the server didn't confirm it.", RED);
        // An empty list means no game message arrived during the 60-tick window.
        if (afterPay.isEmpty()) {
            tell(mc, "No reply at all - if a menu opened, the server wants you to confirm there.", GRAY);
        }
        int shown = 0;
        for (String seen : afterPay) {
            if (shown++ >= 3) break;
            tell(mc, "server said: " + (seen.length() > 90 ? seen.substring(0, 90) + "..." : seen), GRAY);
        }
        reset();
    }

    /**
     * Returns the server address, or null when there is no current server data.
     */
    private static String serverAddress(Minecraft mc) {
        try {
            ServerData data = mc.getCurrentServer();
            return data == null ? null : data.ip;
        } catch (LinkageError ignored) {
            // ServerData could not be linked on this game version, so look it up reflectively.
            Object data = invokeAny(mc, "getCurrentServer", "getServerData");
            // A lookup through the connection is used when the client has neither method.
            if (data == null) data = invokeAny(mc.getConnection(), "getServerData");
            if (data == null) return null;
            try {
                // Tries a public ip field first, then an ip() method.
                return (String) data.getClass().getField("ip").get(data);
            } catch (ReflectiveOperationException ignored2) {
                return invokeAny(data, "ip") instanceof String s ? s : null;
            }
        }
    }

    /** Calls the first of the named no-argument methods that works, or returns null. */
    private static Object invokeAny(Object target, String... names) {
        // getMethod finds only public methods; any failure moves on to the next name.
        if (target == null) return null;
        for (String name : names) {
            try {
                return target.getClass().getMethod(name).invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static void tell(Minecraft mc, String text, String color) {
        // Without a player the message is dropped, not logged.
        if (mc.player == null) return;
        try {
            mc.player.sendSystemMessage(Component.literal(color + PREFIX + text));
        } catch (LinkageError ignored) {
            log(text);
        }
    }

    /**
     * Writes to standard output with a [MibeLix] tag.
     */
    private static void log(String text) {
        System.out.println("[MibeLix] " + text);
    }

    // ---------- commands ----------

    private int setup(FabricClientCommandSource src, String main) {
        // The name is checked before anything is changed or saved.
        if (!Config.isValidName(main)) {
            src.sendError(Component.literal(PREFIX + "That doesn't look like a player name."));
            return 0;
        }
        // Setup needs a live server connection so that the server can be added to the allowlist.
        String server = serverAddress(src.getClient());
        if (server == null) {
            src.sendError(Component.literal(PREFIX + "Join your server first, then run this command there."));
            return 0;
        }

        config.mainAccount = main;
        config.addServer(server);
        // Setup also turns the automatic run on and saves at once.
        config.enabled = true;
        config.save(configFile);
        src.sendFeedback(Component.literal(GREEN + PREFIX + "Done. Main account: " + main + ", server: "
                + Config.normalizeServer(server) + ". It now only runs on this server. Type /autopay now to try it."));
        return 1;
    }

    /**
     * Starts over even in the middle of a run, since start() resets first; it does not check
     * config.enabled.
     */
    private int runNow(FabricClientCommandSource src) {
        start(true);
        return 1;
    }

    private int setEnabled(FabricClientCommandSource src, boolean on) {
        // The change is saved at once so it survives a restart.
        config.enabled = on;
        config.save(configFile);
        src.sendFeedback(Component.literal((on ? GREEN : YELLOW) + PREFIX + "Automatic pay on join is now " + (on ? "ON" : "OFF") + "."));
        return 1;
    }

    private int status(FabricClientCommandSource src) {
        // An empty server list is shown as "any".
        String servers = config.servers.isEmpty() ? "any" : String.join(", ", config.servers);
        src.sendFeedback(Component.literal(YELLOW + PREFIX + (config.enabled ? "ON" : "OFF")
                + " | main: " + config.mainAccount + " | servers: " + servers));
        src.sendFeedback(Component.literal(GRAY + "/autopay setup <main> | now | on | off | reload"));
        return 1;
    }

    private int reload(FabricClientCommandSource src) {
        // The new config object replaces the old one, and a run in progress reads it from its next
        // step on.
        config = Config.load(configFile);
        upgradeConfig();
        src.sendFeedback(Component.literal(GREEN + PREFIX + "Config reloaded."));
        return 1;
    }

    /**
     * The usual order is IDLE, WAITING, FIRST_BAL, optionally SECOND_BAL, PAY_DELAY, CONFIRM;
     * failures go back to WAITING or IDLE.
     */
    private enum Phase { IDLE, WAITING, FIRST_BAL, SECOND_BAL, PAY_DELAY, CONFIRM }
}
