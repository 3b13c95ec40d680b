/*
 * Automates moving an account's balance to a configured main account: on join, or on /autopay now,
 * the mod waits, sends the configured balance command, scores reply lines with BalanceParser,
 * works out a payable amount and sends the pay command. The END_CLIENT_TICK handler advances a
 * Phase state machine, while the GAME message handler fills the first or second candidate list, or
 * watches for the payment confirmation, depending on the current phase. Both handlers share the
 * phase, the tick counters and the candidate lists, and reset() returns everything to IDLE after
 * any success, failure or disconnect. Config is loaded and upgraded at init and again on reload,
 * and the /autopay subcommands edit and save it.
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
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_642;

/**
 * Drives the whole flow. A small state machine ticks once per game tick
 * (clock): fire the balance command, collect every money looking line the
 * server sends back, re read and compare if asked, wait, fire /pay, then
 * watch for the server confirming it.
 */
public class MibeLixClient implements ClientModInitializer {

    private static final String PREFIX = "[AutoPay] ";
    /**
     * Section-sign colour codes prepended to chat text; checkPaid strips any § pair, so these
     * never reach the confirmation match.
     */
    private static final String RED = "§c";
    private static final String GREEN = "§a";
    private static final String YELLOW = "§e";
    private static final String GRAY = "§7";

    // Most delays are expressed in game ticks (1 tick = 0.05s).
    private static final int LISTEN_TICKS = 20;          // balance window if nothing came back
    /**
     * Combined with LISTEN_TICKS, a silent server gets 21 windows of 20 ticks (about 21 seconds)
     * before the attempt counts as failed.
     */
    private static final int FAST_RESENDS = 20;          // resend /bal this many times if silent
    private static final int SETTLE_TICKS = 1;           // quiet ticks after the last line before reading
    private static final int PAY_DELAY_TICKS = 1;        // wait before firing /pay
    /**
     * Measured on clock, not ticks, so time spent reading and settling counts toward it. For
     * example, /bal at clock 100 means /pay goes out no earlier than clock 120.
     */
    private static final int BAL_TO_PAY_TICKS = 20;      // min from /bal to /pay
    private static final int CONFIRM_TICKS = 60;         // window for the server to confirm the payment
    private static final int CONFIG_VERSION = 4;         // config version this build upgrades to
    private static final double JOIN_DELAY = 1.5;        // seconds after join before sending /bal
    private static final int MAX_LINES = 30;             // cap on lines collected per window

    private Path configFile;
    private Config config;

    /**
     * Order is IDLE, WAITING, FIRST_BAL, SECOND_BAL (only when confirmTwice is set), PAY_DELAY,
     * CONFIRM, then back to IDLE.
     */
    private Phase phase = Phase.IDLE;
    private int ticks;                 // ticks spent in the current phase
    private int waitTicks;             // this attempt's join delay or retry wait
    /**
     * Index into config.retrySeconds for the next retry wait.
     */
    private int attempt;               // which failed read this is (0 = first try)
    /**
     * Value of ticks when the last candidate was stored in the current window; it is zeroed
     * whenever ticks is, so the two stay comparable.
     */
    private int lastLineTick;
    private int resends;               // /bal re-fires on silence
    private long clock;                // always ticking, for precise spacing
    private long lastBalClock;         // when we last fired /balance
    private String sentPay;            // the command we sent, echoed if no confirmation
    /**
     * Set by checkPaid from the message handler and read by tick in the CONFIRM phase.
     */
    private boolean confirmed;
    private final List<String> afterPay = new ArrayList<>();  // whatever the server said
    private boolean manual;
    /**
     * Not cleared by reset(); it keeps the name from the last askBalance until the next one
     * overwrites it.
     */
    private String selfName = "";
    private final List<BalanceParser.Candidate> first = new ArrayList<>();
    private final List<BalanceParser.Candidate> second = new ArrayList<>();
    private String payAmount;
    private String payLine;

    @Override
    public void onInitializeClient() {
        configFile = FabricLoader.getInstance().getConfigDir().resolve("mibelix.json");
        config = Config.load(configFile);
        upgradeConfig();

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (config.enabled) start(false);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            class_634 current = client.method_1562();
            // A disconnect reported for a handler other than the current connection leaves a flow
            // on the new connection running.
            if (current == null || current == handler) reset();
        });
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientReceiveMessageEvents.GAME.register(this::onGameMessage);
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("autopay")
                        .executes(ctx -> status(ctx.getSource()))
                        .then(ClientCommandManager.literal("setup")
                                .then(ClientCommandManager.argument("main", StringArgumentType.word())
                                        .executes(ctx -> setup(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "main")))))
                        .then(ClientCommandManager.literal("now").executes(ctx -> runNow(ctx.getSource())))
                        .then(ClientCommandManager.literal("on").executes(ctx -> setEnabled(ctx.getSource(), true)))
                        .then(ClientCommandManager.literal("off").executes(ctx -> setEnabled(ctx.getSource(), false)))
                        .then(ClientCommandManager.literal("status").executes(ctx -> status(ctx.getSource())))
                        .then(ClientCommandManager.literal("reload").executes(ctx -> reload(ctx.getSource())))
        ));
    }

    /** Upgrade configs older than CONFIG_VERSION to the current defaults. */
    private void upgradeConfig() {
        // Every step below runs once per upgrade, and reload() calls this again, so a freshly
        // reloaded old file is upgraded the same way.
        if (config.configVersion >= CONFIG_VERSION) return;
        if (config.configVersion < 2) {
            config.confirmTwice = false;        // do not double read unless asked
            config.wholeNumbersOnly = true;
        }
        // Any older config has its join delay overwritten with 1.5 seconds, even a custom value.
        config.joinDelaySeconds = JOIN_DELAY;
        config.configVersion = CONFIG_VERSION;
        // Skipped when the loaded file was unreadable, so the bad file on disk is not replaced by
        // defaults.
        if (!config.unreadable) config.save(configFile);
        log("config upgraded: joinDelaySeconds=" + JOIN_DELAY
                + ", confirmTwice=" + config.confirmTwice
                + ", wholeNumbersOnly=" + config.wholeNumbersOnly);
    }

    // --- the flow ------------------------------------------------------------

    private boolean settled(List<BalanceParser.Candidate> lines) {
        // Needs at least one line, then one quiet tick. A line stored at ticks 3 lets the window
        // close at ticks 4 instead of waiting the full LISTEN_TICKS.
        return !lines.isEmpty() && ticks - lastLineTick >= SETTLE_TICKS;
    }

    private void start(boolean manual) {
        // Reset first, so /autopay now during a running flow starts over instead of mixing state.
        reset();
        this.manual = manual;
        if (manual) {
            this.waitTicks = 0;
        } else {
            // Convert configured seconds to ticks.
            this.waitTicks = (int) Math.round(config.joinDelaySeconds * 20.0);
        }
        phase = Phase.WAITING;
    }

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

    private void tick(class_310 client) {
        // The clock advances on every tick, even idle or disconnected ones, unlike ticks below,
        // which only counts while a player and a connection exist.
        clock++;
        if (phase == Phase.IDLE) return;
        if (client.field_1724 == null || client.method_1562() == null) return;
        ticks++;

        switch (phase) {
            case WAITING -> {
                // A manual start has waitTicks 0, so the balance command goes out on the first
                // connected tick.
                if (ticks >= waitTicks) askBalance(client);
            }
            case FIRST_BAL -> {
                // Waits for a full window only when nothing settles first; an empty list never
                // settles, so silence always runs to LISTEN_TICKS.
                if (ticks < LISTEN_TICKS && !settled(first)) break;
                // Re-fire the balance command early on silence.
                if (first.isEmpty() && resends < FAST_RESENDS) {
                    resends++;
                    log("no /" + config.balanceCommand + " reply yet, re-sending (" + resends + "/" + FAST_RESENDS + ")");
                    client.method_1562().method_45730(config.balanceCommand);
                    lastBalClock = clock;
                    // A fresh listening window opens for each re-send; lines already collected are
                    // not cleared, but this branch only runs while first is empty.
                    ticks = 0;
                    lastLineTick = 0;
                    break;
                }
                if (first.isEmpty()) {
                    failAttempt(client);
                } else if (config.confirmTwice) {
                    client.method_1562().method_45730(config.balanceCommand);
                    // The second /bal resets lastBalClock, so the /pay spacing is counted from
                    // this later command.
                    lastBalClock = clock;
                    phase = Phase.SECOND_BAL;
                    ticks = 0;
                    lastLineTick = 0;
                } else {
                    finishReading(client, BalanceParser.best(first));
                }
            }
            case SECOND_BAL -> {
                if (ticks < LISTEN_TICKS && !settled(second)) break;
                // The second window has no re-send, so after LISTEN_TICKS decide is called even if
                // second is still empty.
                finishReading(client, BalanceParser.decide(first, second));
            }
            case PAY_DELAY -> {
                // Honor both the short delay and the /bal->/pay spacing.
                if (ticks < PAY_DELAY_TICKS || clock - lastBalClock < BAL_TO_PAY_TICKS) break;
                sendPay(client);
            }
            case CONFIRM -> {
                if (confirmed) {
                    tell(client, "Paid " + config.mainAccount + " (/" + sentPay + ")", GREEN);
                    reset();
                } else if (ticks >= CONFIRM_TICKS) {
                    confirmFailed(client);
                }
            }
            default -> { }
        }
    }

    private void askBalance(class_310 client) {
        class_634 net = client.method_1562();
        if (client.field_1724 == null || net == null) {
            reset();
            return;
        }

        selfName = client.field_1724.method_7334().name();

        // Manual runs skip the enabled flag and the server and account allowlists; they only
        // refuse to pay from the main account itself.
        if (manual) {
            if (selfName.equalsIgnoreCase(config.mainAccount)) {
                tell(client, "You're logged in as " + config.mainAccount
                        + " (the main), so there's nothing to send.", RED);
                reset();
                return;
            }
        } else {
            String server = serverAddress(client);
            // A null address (no current server info) ends the flow quietly rather than sending
            // anything.
            if (!config.enabled || server == null) {
                reset();
                return;
            }
            if (!config.isAllowedServer(server) || !config.isAllowedAccount(selfName)) {
                reset();
                return;
            }
        }

        first.clear();
        second.clear();
        resends = 0;
        net.method_45730(config.balanceCommand);
        lastBalClock = clock;
        phase = Phase.FIRST_BAL;
        ticks = 0;
        lastLineTick = 0;
    }

    private void onGameMessage(class_2561 message, boolean overlay) {
        // While waiting for confirmation, every game message goes to checkPaid and none is scored
        // as a balance line.
        if (phase == Phase.CONFIRM) {
            checkPaid(message.getString());
            return;
        }
        List<BalanceParser.Candidate> bucket;
        if (phase == Phase.FIRST_BAL) bucket = first;
        else if (phase == Phase.SECOND_BAL) bucket = second;
        else return;

        // BalanceParser returns null for lines it does not treat as money lines; the own name and
        // the main account name are passed along for it to use.
        BalanceParser.Candidate candidate = BalanceParser.candidate(message.getString(), overlay,
                config.balanceKeywords, config.balanceRegex, List.of(selfName, config.mainAccount));
        // Once MAX_LINES are stored, further lines are dropped and lastLineTick stops moving, so
        // the window can still settle.
        if (candidate == null || bucket.size() >= MAX_LINES) return;
        bucket.add(candidate);
        lastLineTick = ticks;
        log("money line (score " + candidate.score() + "): " + candidate.line());
    }

    private void finishReading(class_310 client, BalanceParser.Candidate best) {
        if (best == null) {
            failAttempt(client);
            return;
        }
        log("using balance line: " + best.line());

        BigDecimal payable = BalanceParser.payable(best.amount(), config.trimRoundedBalance,
                BigDecimal.valueOf(config.keepOnAlt), config.wholeNumbersOnly);
        // Nothing is sent when the payable amount is zero or negative, or below minimumToPay; the
        // message shows the raw balance, not the payable amount.
        if (payable.signum() <= 0 || payable.compareTo(BigDecimal.valueOf(config.minimumToPay)) < 0) {
            tell(client, "Balance is " + BalanceParser.format(best.amount().value()) + ", nothing to send.", GRAY);
            reset();
            return;
        }

        payAmount = BalanceParser.format(payable);
        payLine = best.line();
        phase = Phase.PAY_DELAY;
        ticks = 0;
    }

    private void failAttempt(class_310 client) {
        // Manual runs get no retries, so their first failure is reported at once. With
        // retrySeconds [5, 10], failures one and two wait 100 and 200 ticks, and the third is
        // reported.
        List<Integer> retries = manual ? List.of() : config.retrySeconds;
        if (attempt < retries.size()) {
            int seconds = retries.get(attempt);
            waitTicks = seconds * 20;
            log("could not read the balance (try " + (attempt + 1) + "), trying again in " + seconds + "s");
            attempt++;
            phase = Phase.WAITING;
            ticks = 0;
            return;
        }

        tell(client, "Couldn't read your balance after /" + config.balanceCommand + ", so nothing was paid.", RED);
        // The LinkedHashSet removes repeated lines while keeping arrival order; at most three are
        // shown, each cut to 90 characters plus "...".
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (BalanceParser.Candidate c : first) seen.add(c.line());
        for (BalanceParser.Candidate c : second) seen.add(c.line());
        int shown = 0;
        for (String line : seen) {
            if (shown++ >= 3) break;
            tell(client, "saw: " + (line.length() > 90 ? line.substring(0, 90) + "..." : line), GRAY);
        }
        reset();
    }

    private void sendPay(class_310 client) {
        class_634 net = client.method_1562();
        // An empty main account or a missing amount ends the flow without sending.
        if (net == null || payAmount == null || config.mainAccount.isEmpty()) {
            reset();
            return;
        }

        // Both placeholders are replaced as plain text, so a template holding neither sends the
        // template unchanged.
        String command = config.payCommand
                .replace("%player%", config.mainAccount)
                .replace("%amount%", payAmount);

        net.method_45730(command);
        log("sent /" + command + " (balance line: " + payLine + ")");
        sentPay = command;
        confirmed = false;
        afterPay.clear();
        phase = Phase.CONFIRM;
        ticks = 0;
    }

    /**
     * Watch everything the server says after /pay. It is only logged, and
     * shown in chat if the payment is not confirmed.
     */
    private void checkPaid(String raw) {
        // Removes every § and the character after it before matching, so coloured server text
        // compares as plain words.
        String line = raw.replaceAll("§.", "").trim();
        // Skips this mod's own chat lines, which start with "[AutoPay]" once their colour code is
        // stripped.
        if (line.isEmpty() || line.startsWith(PREFIX.trim())) return;
        log("after /pay: " + line);
        // Only the first 10 replies are kept for display, but every reply is still logged.
        if (afterPay.size() < 10) afterPay.add(line);

        String lower = BalanceParser.normalize(line).toLowerCase(Locale.ROOT);
        // A reply confirms only if it contains both "paid" and the main name, ignoring case; "You
        // paid Bob $50" confirms for a main named "bob".
        if (lower.contains("paid") && lower.contains(config.mainAccount.toLowerCase(Locale.ROOT))) {
            confirmed = true;
        }
    }

    private void confirmFailed(class_310 client) {
        tell(client, "Sent /" + sentPay + " but the server didn't confirm it.", RED);
        if (afterPay.isEmpty()) {
            // Shown only when the server sent nothing at all after /pay.
            tell(client, "No reply at all - if a menu opened, the server wants you to confirm there.", GRAY);
        }
        int shown = 0;
        for (String line : afterPay) {
            if (shown++ >= 3) break;
            tell(client, "server said: " + (line.length() > 90 ? line.substring(0, 90) + "..." : line), GRAY);
        }
        reset();
    }

    // --- small helpers -------------------------------------------------------

    private static String serverAddress(class_310 client) {
        try {
            // The direct call is tried first; a LinkageError at runtime switches to looking the
            // same members up by name.
            class_642 info = client.method_1558();
            if (info == null) {
                return null;
            }
            return info.field_3761;
        } catch (LinkageError ignored) {
            // Fall back to reflection.
            Object info = invokeAny(client, "method_1558", "getCurrentServer");
            if (info == null) info = invokeAny(client.method_1562(), "getServerData");
            if (info == null) return null;
            try {
                // The address field is read reflectively by its runtime name, with an ip() method
                // as the last fallback.
                return (String) info.getClass().getField("field_3761").get(info);
            } catch (ReflectiveOperationException ignored2) {
                return invokeAny(info, "ip") instanceof String s ? s : null;
            }
        }
    }

    private static Object invokeAny(Object target, String... names) {
        if (target == null) return null;
        for (String name : names) {
            try {
                // The first name that resolves returns its result, even null; later names are
                // tried only after an exception.
                return target.getClass().getMethod(name).invoke(target);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // try next name
            }
        }
        return null;
    }

    private static void tell(class_310 client, String message, String color) {
        // With no player present the message is dropped without being logged.
        if (client.field_1724 == null) return;
        try {
            client.field_1724.method_7353(class_2561.method_43470(color + PREFIX + message), false);
        } catch (LinkageError ignored) {
            // If building the chat message fails to link, the text still reaches the log, without
            // colour or prefix.
            log(message);
        }
    }

    private static void log(String message) {
        // Writes to standard output with a fixed prefix so lines can be found in the game log.
        System.out.println("[MibeLix] " + message);
    }

    // --- /autopay commands ---------------------------------------------------

    private int setup(FabricClientCommandSource source, String main) {
        // The name is checked before the server lookup, so a bad name is reported even when not
        // connected.
        if (!Config.isValidName(main)) {
            source.sendError(class_2561.method_43470(PREFIX + "That doesn't look like a player name."));
            return 0;
        }
        String server = serverAddress(source.getClient());
        if (server == null) {
            source.sendError(class_2561.method_43470(PREFIX + "Join your server first, then run this command there."));
            return 0;
        }
        config.mainAccount = main;
        // Adds the current server to the list and saves together with the new main account and the
        // enabled flag.
        config.addServer(server);
        config.enabled = true;
        config.save(configFile);

        source.sendFeedback(class_2561.method_43470(GREEN + PREFIX + "Done. Main account: " + main
                + ", server: " + Config.normalizeServer(server) + ". It now only runs on this server."
                + " Type /autopay now to try it."));
        return 1;
    }

    private int runNow(FabricClientCommandSource source) {
        // Runs regardless of config.enabled; askBalance applies the manual-only checks.
        start(true);
        return 1;
    }

    private int setEnabled(FabricClientCommandSource source, boolean on) {
        config.enabled = on;
        config.save(configFile);
        source.sendFeedback(class_2561.method_43470((on ? GREEN : YELLOW) + PREFIX
                + "Automatic pay on join is now " + (on ? "ON" : "OFF") + "."));
        return 1;
    }

    private int status(FabricClientCommandSource source) {
        // An empty server list is shown as "any".
        String servers = config.servers.isEmpty() ? "any" : String.join(", ", config.servers);
        source.sendFeedback(class_2561.method_43470(YELLOW + PREFIX
                + (config.enabled ? "ON" : "OFF")
                + " | main: " + config.mainAccount
                + " | servers: " + servers));
        source.sendFeedback(class_2561.method_43470(GRAY + "/autopay setup <main> | now | on | off | reload"));
        return 1;
    }

    private int reload(FabricClientCommandSource source) {
        // Replaces the config without resetting the phase, so a flow already running continues
        // with the new values.
        config = Config.load(configFile);
        upgradeConfig();
        source.sendFeedback(class_2561.method_43470(GREEN + PREFIX + "Config reloaded."));
        return 1;
    }

    /**
     * reset() always returns to IDLE, which both handlers treat as doing nothing.
     */
    private enum Phase { IDLE, WAITING, FIRST_BAL, SECOND_BAL, PAY_DELAY, CONFIRM }
}
