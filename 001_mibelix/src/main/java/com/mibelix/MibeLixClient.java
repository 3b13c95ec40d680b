/*
 * Reads the player's balance from chat after joining a server, then sends a pay command for that
 * amount to the configured main account and watches chat for a confirmation. A per-tick state
 * machine drives the run. WAITING counts down the join or retry delay, FIRST_BAL and optionally
 * SECOND_BAL collect scored balance lines fed in by the game-message listener, PAY_DELAY sends the
 * pay command, and CONFIRM checks replies for a success line. The tick handler and the message
 * handler share the phase, the tick counter and the candidate lists, so each transition restarts
 * ticks at 0. reset() returns everything to IDLE after a disconnect, success or failure, and the
 * /autopay client command edits, saves and reloads the config.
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
 * Reads the balance after joining and pays it to the configured main account.
 */
public class MibeLixClient implements ClientModInitializer {
    /**
     * Besides labelling output, the prefix lets checkPaid skip the mod's own chat lines when they
     * echo back during CONFIRM.
     */
    private static final String PREFIX = "[AutoPay] ";
    /**
     * Section-sign colour codes, prepended to chat text by tell and by the command feedback.
     */
    private static final String RED = "\u00A7c";
    private static final String GREEN = "\u00A7a";
    private static final String YELLOW = "\u00A7e";
    private static final String GRAY = "\u00A77";

    /** Longest wait for a balance reply unless the replies have already settled. */
    private static final int LISTEN_TICKS = 20;
    /** Re-sends of the balance command when no reply arrives at all. */
    private static final int FAST_RESENDS = 20;
    /** Quiet this long means the burst is over. */
    private static final int SETTLE_TICKS = 1;
    /**
     * Both values are in client ticks; at 20 ticks per second CONFIRM_TICKS gives the server three
     * seconds to confirm the payment.
     */
    private static final int PAY_DELAY_TICKS = 1;
    private static final int CONFIRM_TICKS = 3 * 20;
    /**
     * Configs saved with a lower configVersion are migrated by upgradeConfig on load and on
     * reload.
     */
    private static final int CONFIG_VERSION = 3;

    /** Join delay in seconds written by the config upgrade. */
    private static final double JOIN_DELAY = 0.5;
    /**
     * Caps each candidate list so a flood of chat while listening can't grow it without bound.
     */
    private static final int MAX_LINES = 30;

    private Path configFile;
    /**
     * Replaced wholesale by the reload command, so other code reads fields through this reference
     * each time.
     */
    private Config config;

    private Phase phase = Phase.IDLE;
    /**
     * Ticks since the current phase began; counted only while not IDLE and while a player and
     * connection exist.
     */
    private int ticks;
    /**
     * Threshold that WAITING compares ticks against; 0 makes the next counted tick ask for the
     * balance.
     */
    private int waitTicks;
    /**
     * Index into retrySeconds for the next retry; survives retries and is cleared only by reset.
     */
    private int attempt;
    /**
     * Value of ticks when the last accepted balance line arrived; settled() measures quiet time
     * from here.
     */
    private int lastLineTick;
    private int resends;
    private String sentPay;
    /**
     * Set by checkPaid from the message listener and read by the tick handler in CONFIRM.
     */
    private boolean confirmed;
    /**
     * Replies seen after the pay command, kept for the failure report.
     */
    private final List<String> afterPay = new ArrayList<>();

    private boolean manual;
    /**
     * Captured in askBalance and handed to the parser with each chat line.
     */
    private String selfName = "";
    private final List<BalanceParser.Candidate> first = new ArrayList<>();
    private final List<BalanceParser.Candidate> second = new ArrayList<>();
    /**
     * Formatted payable amount, substituted into payCommand by sendPay.
     */
    private String payAmount;
    private String payLine;

    @Override
    public void onInitializeClient() {
        configFile = FabricLoader.getInstance().getConfigDir().resolve("mibelix.json");
        config = Config.load(configFile);
        upgradeConfig();

        // Each join starts an automatic run, which also cancels any run still in progress.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (config.enabled) {
                start(false);
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            class_634 current = client.method_1562();
            // Resets only when the disconnecting handler is the current one or none remains, so a
            // late disconnect of an old connection doesn't cancel a run on the new one.
            if (current == null || current == handler) {
                reset();
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        ClientReceiveMessageEvents.GAME.register(this::onGameMessage);

        // Bare /autopay and /autopay status both show the status; setup takes a single word as the
        // main account name.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommandManager.literal("autopay")
                        .executes(ctx -> status(ctx.getSource()))
                        .then(ClientCommandManager.literal("setup")
                                .then(ClientCommandManager.argument("main", StringArgumentType.word())
                                        .executes(ctx -> setup(ctx.getSource(), StringArgumentType.getString(ctx, "main")))))
                        .then(ClientCommandManager.literal("now")
                                .executes(ctx -> runNow(ctx.getSource())))
                        .then(ClientCommandManager.literal("on")
                                .executes(ctx -> setEnabled(ctx.getSource(), true)))
                        .then(ClientCommandManager.literal("off")
                                .executes(ctx -> setEnabled(ctx.getSource(), false)))
                        .then(ClientCommandManager.literal("status")
                                .executes(ctx -> status(ctx.getSource())))
                        .then(ClientCommandManager.literal("reload")
                                .executes(ctx -> reload(ctx.getSource())))
        ));
    }

    private void upgradeConfig() {
        // The upgrade runs only for configs below CONFIG_VERSION and saves the new version (not
        // over an unreadable file), so it happens once per file. It always overwrites joinDelaySeconds.
        if (config.configVersion >= CONFIG_VERSION) {
            return;
        }
        // Configs older than version 2: skip the second balance read and pay
        // whole numbers only.
        if (config.configVersion < 2) {
            config.confirmTwice = false;
            config.wholeNumbersOnly = true;
        }
        config.joinDelaySeconds = JOIN_DELAY;
        config.configVersion = CONFIG_VERSION;
        if (!config.unreadable) config.save(configFile);
        log("config upgraded: joinDelaySeconds=" + JOIN_DELAY
                + ", confirmTwice=" + config.confirmTwice
                + ", wholeNumbersOnly=" + config.wholeNumbersOnly);
    }

    /**
     * True once at least one line arrived and SETTLE_TICKS ticks passed since it; a line accepted
     * at tick 4 settles at tick 5.
     */
    private boolean settled(List<BalanceParser.Candidate> lines) {
        return !lines.isEmpty() && ticks - lastLineTick >= SETTLE_TICKS;
    }

    /** Manual runs skip the join delay and the server and account checks. */
    private void start(boolean forced) {
        reset();
        manual = forced;
        // With the upgraded 0.5 s delay this gives 10 ticks; manual runs use 0, so the balance is
        // asked on the first counted tick.
        waitTicks = forced ? 0 : (int) Math.round(config.joinDelaySeconds * 20.0);
        phase = Phase.WAITING;
    }

    /**
     * Clears all run state; config and selfName are left as they are.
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

    private void tick(class_310 client) {
        if (phase == Phase.IDLE) {
            return;
        }
        // Without a player or connection the counter pauses rather than resets, so the wait
        // resumes where it stopped.
        if (client.field_1724 == null || client.method_1562() == null) {
            return;
        }
        ticks++;

        switch (phase) {
            case WAITING -> {
                if (ticks >= waitTicks) {
                    askBalance(client);
                }
            }
            case FIRST_BAL -> {
                // Listening ends after LISTEN_TICKS (one second) or earlier once replies have
                // settled.
                if (ticks < LISTEN_TICKS && !settled(first)) {
                    break;
                }
                // With no reply at all the command is re-sent up to FAST_RESENDS times, each
                // restarting the window, so the first read can take 21 windows of 20 ticks (about
                // 21 seconds) before failAttempt.
                if (first.isEmpty() && resends < FAST_RESENDS) {
                    resends++;
                    log("no /" + config.balanceCommand + " reply yet, re-sending (" + resends + "/" + FAST_RESENDS + ")");
                    client.method_1562().method_45730(config.balanceCommand);
                    ticks = 0;
                    lastLineTick = 0;
                    break;
                }
                if (first.isEmpty()) {
                    failAttempt(client);
                } else if (config.confirmTwice) {
                    client.method_1562().method_45730(config.balanceCommand);
                    phase = Phase.SECOND_BAL;
                    ticks = 0;
                    lastLineTick = 0;
                } else {
                    finishReading(client, BalanceParser.best(first));
                }
            }
            case SECOND_BAL -> {
                // Even if the second list stays empty, decide is called once the window ends.
                if (ticks < LISTEN_TICKS && !settled(second)) {
                    break;
                }
                finishReading(client, BalanceParser.decide(first, second));
            }
            case PAY_DELAY -> {
                // With PAY_DELAY_TICKS at 1 the pay command goes out on the next counted tick.
                if (ticks >= PAY_DELAY_TICKS) {
                    sendPay(client);
                }
            }
            case CONFIRM -> {
                // Success is checked before the timeout, so a confirmation on the last tick still
                // counts.
                if (confirmed) {
                    tell(client, "Paid " + config.mainAccount + " (/" + sentPay + ")", GREEN);
                    reset();
                } else if (ticks >= CONFIRM_TICKS) {
                    confirmFailed(client);
                }
            }
            default -> {
            }
        }
    }

    private void askBalance(class_310 client) {
        class_634 network = client.method_1562();
        if (client.field_1724 == null || network == null) {
            reset();
            return;
        }
        selfName = client.field_1724.method_7334().name();

        // Manual runs only refuse when logged in as the main account itself.
        if (manual) {
            if (selfName.equalsIgnoreCase(config.mainAccount)) {
                tell(client, "You're logged in as " + config.mainAccount + " (the main), so there's nothing to send.", RED);
                reset();
                return;
            }
        } else {
            // Automatic runs re-check enabled here because it may have been switched off during
            // the join delay, and need a server address plus a server and account that pass the
            // config checks.
            String server = serverAddress(client);
            if (!config.enabled || server == null) {
                reset();
                return;
            }
            if (!config.isAllowedServer(server) || !config.isAllowedAccount(selfName)) {
                reset();
                return;
            }
        }

        // Lists and resends are cleared per attempt so each retry starts from fresh replies.
        first.clear();
        second.clear();
        resends = 0;
        network.method_45730(config.balanceCommand);
        phase = Phase.FIRST_BAL;
        ticks = 0;
        lastLineTick = 0;
    }

    private void onGameMessage(class_2561 message, boolean overlay) {
        // During CONFIRM every message goes to checkPaid; outside the listening phases all others
        // are ignored.
        if (phase == Phase.CONFIRM) {
            checkPaid(message.getString());
            return;
        }
        List<BalanceParser.Candidate> sink;
        if (phase == Phase.FIRST_BAL) {
            sink = first;
        } else if (phase == Phase.SECOND_BAL) {
            sink = second;
        } else {
            return;
        }

        // Both the player's own name and the main account name go to the parser with the keywords
        // and regex; a null result means the line isn't used.
        BalanceParser.Candidate candidate = BalanceParser.candidate(
                message.getString(), overlay,
                config.balanceKeywords, config.balanceRegex,
                List.of(selfName, config.mainAccount));
        // Only accepted lines move lastLineTick, so unrelated chat never delays settling.
        if (candidate != null && sink.size() < MAX_LINES) {
            sink.add(candidate);
            lastLineTick = ticks;
            log("money line (score " + candidate.score() + "): " + candidate.line());
        }
    }

    private void finishReading(class_310 client, BalanceParser.Candidate reading) {
        if (reading == null) {
            failAttempt(client);
            return;
        }
        log("using balance line: " + reading.line());

        // The payable amount comes from the parsed balance after the trim, keep-on-alt and
        // whole-number options.
        BigDecimal payable = BalanceParser.payable(reading.amount(), config.trimRoundedBalance,
                BigDecimal.valueOf(config.keepOnAlt), config.wholeNumbersOnly);
        // Stops without paying when payable is zero, negative or below minimumToPay; with
        // minimumToPay 100 and payable 40 it only reports the balance.
        if (payable.signum() <= 0 || payable.compareTo(BigDecimal.valueOf(config.minimumToPay)) < 0) {
            tell(client, "Balance is " + BalanceParser.format(reading.amount().value())
                    + ", nothing to send.", GRAY);
            reset();
            return;
        }
        payAmount = BalanceParser.format(payable);
        payLine = reading.line();
        phase = Phase.PAY_DELAY;
        ticks = 0;
    }

    private void failAttempt(class_310 client) {
        // Manual runs get no retries; with retrySeconds [5, 10] the first failure waits 100 ticks,
        // the second 200 ticks, and the third reports failure.
        List<Integer> retry = manual ? List.of() : config.retrySeconds;
        if (attempt < retry.size()) {
            waitTicks = retry.get(attempt) * 20;
            log("could not read the balance (try " + (attempt + 1) + "), trying again in " + retry.get(attempt) + "s");
            attempt++;
            phase = Phase.WAITING;
            ticks = 0;
            return;
        }
        tell(client, "Couldn't read your balance after /" + config.balanceCommand + ", so nothing was paid.", RED);
        // Show what was seen, so a failure isn't a dead end.
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        for (BalanceParser.Candidate c : first) {
            seen.add(c.line());
        }
        for (BalanceParser.Candidate c : second) {
            seen.add(c.line());
        }
        // At most three distinct lines are shown, in arrival order, each cut to 90 characters.
        int shown = 0;
        for (String line : seen) {
            if (shown++ >= 3) {
                break;
            }
            tell(client, "saw: " + (line.length() > 90 ? line.substring(0, 90) + "..." : line), GRAY);
        }
        reset();
    }

    private void sendPay(class_310 client) {
        class_634 network = client.method_1562();
        // Aborts when there is no amount or no main account rather than sending a command with an
        // empty name.
        if (network == null || payAmount == null || config.mainAccount.isEmpty()) {
            reset();
            return;
        }
        // With payCommand "pay %player% %amount%", main "Main" and amount "250" this gives "pay
        // Main 250".
        String payCommand = config.payCommand
                .replace("%player%", config.mainAccount)
                .replace("%amount%", payAmount);
        network.method_45730(payCommand);
        log("sent /" + payCommand + " (balance line: " + payLine + ")");
        sentPay = payCommand;
        // Cleared before entering CONFIRM so earlier replies can't count as confirmation.
        confirmed = false;
        afterPay.clear();
        phase = Phase.CONFIRM;
        ticks = 0;
    }

    private void checkPaid(String clean) {
        // Removes each section sign together with the character after it, i.e. chat colour codes.
        clean = clean.replaceAll("§.", "").trim();
        // Our own confirmations echo back here too.
        if (clean.isEmpty() || clean.startsWith(PREFIX.trim())) {
            return;
        }
        log("after /pay: " + clean);
        // Only the first ten replies are kept for the report, but every reply is still checked for
        // success.
        if (afterPay.size() < 10) {
            afterPay.add(clean);
        }
        // Matching is case-insensitive on the normalized text, so "You paid MAIN 250" confirms a
        // main account named "Main"; once set, confirmed stays true until reset.
        String lower = BalanceParser.normalize(clean).toLowerCase(Locale.ROOT);
        // Success is a reply that says "paid" and names the main account.
        if (lower.contains("paid") && lower.contains(config.mainAccount.toLowerCase(Locale.ROOT))) {
            confirmed = true;
        }
    }

    private void confirmFailed(class_310 client) {
        tell(client, "Sent /" + sentPay + " but the server didn't confirm it.", RED);
        if (afterPay.isEmpty()) {
            tell(client, "No reply at all - if a menu opened, the server wants you to confirm there.", GRAY);
        }
        // Shows up to three replies, each cut to 90 characters.
        int shown = 0;
        for (String line : afterPay) {
            if (shown++ >= 3) {
                break;
            }
            tell(client, "server said: " + (line.length() > 90 ? line.substring(0, 90) + "..." : line), GRAY);
        }
        reset();
    }

    /** Address of the current multiplayer server, or null when there is none. */
    private static String serverAddress(class_310 client) {
        // Tries the direct call first and falls back to reflection only on a LinkageError.
        try {
            class_642 entry = client.method_1558();
            return entry == null ? null : entry.field_3761;
        } catch (LinkageError e) {
            // Mappings differ at runtime; look the entry up by name instead.
            Object entry = invokeAny(client, "method_1558", "getCurrentServer");
            if (entry == null) {
                entry = invokeAny(client.method_1562(), "getServerData");
            }
            if (entry == null) {
                return null;
            }
            try {
                // Reads the public field by name; if that fails, a no-argument ip() method is
                // tried.
                return (String) entry.getClass().getField("field_3761").get(entry);
            } catch (ReflectiveOperationException e1) {
                return invokeAny(entry, "ip") instanceof String ip ? ip : null;
            }
        }
    }

    /**
     * Returns the result of the first public no-argument method that can be invoked, or null when
     * target is null or all fail; a method that returns null ends the search too.
     */
    private static Object invokeAny(Object target, String... methodNames) {
        if (target == null) {
            return null;
        }
        for (String methodName : methodNames) {
            try {
                return target.getClass().getMethod(methodName).invoke(target);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Try the next known name.
            }
        }
        return null;
    }

    /**
     * Does nothing without a player, so messages in that state are neither shown nor logged.
     */
    private static void tell(class_310 client, String message, String color) {
        if (client.field_1724 == null) {
            return;
        }
        // Fall back to the log if the chat call isn't available.
        try {
            client.field_1724.method_7353(class_2561.method_43470(color + PREFIX + message), false);
        } catch (LinkageError e) {
            log(message);
        }
    }

    /**
     * Writes to standard output with its own tag, separate from the chat prefix.
     */
    private static void log(String message) {
        System.out.println("[MibeLix] " + message);
    }

    /**
     * Transitions run in order from WAITING to CONFIRM, with failures going back to WAITING for a
     * retry or to IDLE.
     */
    private enum Phase {
        IDLE,           // nothing happening
        WAITING,        // join delay or retry wait
        FIRST_BAL,      // listening for the first reply
        SECOND_BAL,     // listening for the second reply
        PAY_DELAY,      // small wait before sending /pay
        CONFIRM         // /pay sent, watching chat for the paid confirmation
    }

    /**
     * Stores the main account, adds the current server, enables the mod and saves, so it must be
     * run while connected to a server.
     */
    private int setup(FabricClientCommandSource src, String main) {
        if (!Config.isValidName(main)) {
            src.sendError(class_2561.method_43470(PREFIX + "That doesn't look like a player name."));
            return 0;
        }
        String address = serverAddress(src.getClient());
        if (address == null) {
            src.sendError(class_2561.method_43470(PREFIX + "Join your server first, then run this command there."));
            return 0;
        }
        config.mainAccount = main;
        config.addServer(address);
        config.enabled = true;
        config.save(configFile);
        src.sendFeedback(class_2561.method_43470(GREEN + PREFIX + "Done. Main account: " + main
                + ", server: " + Config.normalizeServer(address)
                + ". It now only runs on this server. Type /autopay now to try it."));
        return 1;
    }

    /**
     * Starts a manual run at once, replacing any run in progress; askBalance doesn't check enabled
     * for manual runs.
     */
    private int runNow(FabricClientCommandSource src) {
        start(true);
        return 1;
    }

    /**
     * Saves immediately; a run already past its checks carries on either way.
     */
    private int setEnabled(FabricClientCommandSource src, boolean enabled) {
        config.enabled = enabled;
        config.save(configFile);
        src.sendFeedback(class_2561.method_43470((enabled ? GREEN : YELLOW) + PREFIX
                + "Automatic pay on join is now " + (enabled ? "ON" : "OFF") + "."));
        return 1;
    }

    private int status(FabricClientCommandSource src) {
        // An empty server list is shown as "any".
        String servers = config.servers.isEmpty() ? "any" : String.join(", ", config.servers);
        src.sendFeedback(class_2561.method_43470(YELLOW + PREFIX + (config.enabled ? "ON" : "OFF")
                + " | main: " + config.mainAccount
                + " | servers: " + servers));
        src.sendFeedback(class_2561.method_43470(GRAY + "/autopay setup <main> | now | on | off | reload"));
        return 1;
    }

    private int reload(FabricClientCommandSource src) {
        // A run in progress keeps going and reads the new config from here on.
        config = Config.load(configFile);
        upgradeConfig();
        src.sendFeedback(class_2561.method_43470(GREEN + PREFIX + "Config reloaded."));
        return 1;
    }
}
