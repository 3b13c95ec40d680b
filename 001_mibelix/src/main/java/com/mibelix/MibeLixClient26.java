/*
 * Drives a client-side state machine that, after a server join or on /autopay now, sends the
 * configured balance command and collects matching chat lines. It then turns the chosen line into
 * an amount, sends the configured pay command to the main account and watches chat for a
 * confirmation. Connection events start and reset a run, and the end-of-tick callback advances the
 * phase. The chat callback fills the first or second candidate list, or checks for confirmation,
 * depending on the current phase. All phases share the ticks counter, which every phase change or
 * re-send sets to zero, so each timeout is measured from that point.
 */
package com.mibelix;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.reflect.Field;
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
import net.minecraft.network.chat.Component;

/**
 * Minecraft 26.x build of the pay-your-main flow.
 */
public class MibeLixClient26 implements ClientModInitializer {

	/**
	 * PREFIX is also used by checkPaid to skip the mod's own messages when they come back through
	 * chat.
	 */
	private static final String PREFIX = "[AutoPay] ", RED = "\u00a7c", GREEN = "\u00a7a",
			YELLOW = "\u00a7e", GRAY = "\u00a77";
	private static final int LISTEN_TICKS = 20;       // longest wait for a /bal answer before deciding
	private static final int FAST_RESENDS = 20;       // re-send /bal this many times if the answer is slow
	private static final int SETTLE_TICKS = 1;        // one tick quiet after a line = this /bal answer is done
	private static final int PAY_DELAY_TICKS = 1;     // frame right after the balance = send the pay
	/**
	 * At 20 client ticks per second, this gives the server three seconds after the pay command to
	 * confirm.
	 */
	private static final int CONFIRM_TICKS = 60;
	/**
	 * Configs saved with a lower configVersion are migrated by upgradeConfig on startup and on
	 * reload.
	 */
	private static final int CONFIG_VERSION = 3;
	/**
	 * Written into older configs; start turns it into Math.round(0.5 * 20) = 10 ticks of waiting.
	 */
	private static final double JOIN_DELAY = 0.5;
	/**
	 * Caps each candidate list, so a flood of matching chat lines stops being recorded after
	 * thirty.
	 */
	private static final int MAX_LINES = 30;

	private Path configFile;
	private Config config;
	private Phase phase = Phase.IDLE;

	/**
	 * Ticks since the current phase began or the last re-send; tick only counts while a player and
	 * a connection exist.
	 */
	private int ticks;
	/**
	 * Tick target for the WAITING phase, set from the join delay or from a retry interval.
	 */
	private int waitTicks;
	/**
	 * Index of the next entry in config.retrySeconds; manual runs use no retries.
	 */
	private int attempt;
	/**
	 * Value of ticks when the latest candidate line arrived; settled measures quiet time from
	 * here.
	 */
	private int lastLineTick;
	/**
	 * Fast re-sends within one reading attempt; askBalance zeroes it for each new attempt.
	 */
	private int resends;
	private String sentPay;
	/**
	 * Set by checkPaid from the chat callback and read on the next CONFIRM tick.
	 */
	private boolean confirmed;
	/**
	 * Up to ten cleaned lines seen after the pay, shown only if confirmation times out.
	 */
	private final List<String> afterPay = new ArrayList<>();

	/**
	 * True for /autopay now, which skips the enabled, server and account checks and gets no
	 * retries.
	 */
	private boolean manual;
	private String selfName = "";
	/**
	 * Candidates from the first reply, and from the second when confirmTwice is on.
	 */
	private final List<BalanceParser.Candidate> first = new ArrayList<>();
	private final List<BalanceParser.Candidate> second = new ArrayList<>();
	private String payAmount;
	private String payLine;

	/**
	 * WAITING counts down to the balance request, FIRST_BAL and SECOND_BAL collect replies,
	 * PAY_DELAY waits before paying, and CONFIRM watches for the server's answer.
	 */
	private enum Phase { IDLE, WAITING, FIRST_BAL, SECOND_BAL, PAY_DELAY, CONFIRM }

	@Override
	public void onInitializeClient() {
		// Loading and migrating happen before any listener is registered, so handlers only ever
		// see an upgraded config.
		configFile = FabricLoader.getInstance().getConfigDir().resolve("mibelix.json");
		config = Config.load(configFile);
		upgradeConfig();

		ClientPlayConnectionEvents.JOIN.register((listener, packets, client) -> {
			if (config.enabled) start(false);
		});

		// A reset only happens when the closing connection is the current one or none remains, so
		// a late event for an old connection does not cancel a run on a new one.
		ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
			var current = client.getConnection();
			if (current == null || current == listener) reset();
		});

		ClientTickEvents.END_CLIENT_TICK.register(this::tick);
		ClientReceiveMessageEvents.GAME.register(this::onGameMessage);

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
				ClientCommands.literal("autopay")
						.executes(ctx -> status(ctx.getSource()))
						.then(ClientCommands.literal("setup")
								.then(ClientCommands.argument("main", StringArgumentType.word())
										.executes(ctx -> setup(ctx.getSource(),
												StringArgumentType.getString(ctx, "main")))))
						.then(ClientCommands.literal("now").executes(ctx -> runNow(ctx.getSource())))
						.then(ClientCommands.literal("on").executes(ctx -> setEnabled(ctx.getSource(), true)))
						.then(ClientCommands.literal("off").executes(ctx -> setEnabled(ctx.getSource(), false)))
						.then(ClientCommands.literal("status").executes(ctx -> status(ctx.getSource())))
						.then(ClientCommands.literal("reload").executes(ctx -> reload(ctx.getSource())))));
	}

	/**
	 * One-way config migration keyed on configVersion. Versions below 2 also get confirmTwice off
	 * and wholeNumbersOnly on. Every older version gets the fixed join delay. It saves (unless the
	 * file was unreadable) and logs only when it actually upgraded something.
	 */
	private void upgradeConfig() {
		if (config.configVersion >= CONFIG_VERSION) return;
		if (config.configVersion < 2) {
			config.confirmTwice = false;
			config.wholeNumbersOnly = true;
		}
		config.joinDelaySeconds = JOIN_DELAY;
		config.configVersion = CONFIG_VERSION;
		if (!config.unreadable) config.save(configFile);
		log("config upgraded: joinDelaySeconds=" + JOIN_DELAY + ", confirmTwice=" + config.confirmTwice + ", wholeNumbersOnly=" + config.wholeNumbersOnly);
	}

	/**
	 * A reply counts as finished once at least one candidate has arrived and SETTLE_TICKS pass
	 * with no new one. For example, a line at tick 3 settles the list at tick 4.
	 */
	private boolean settled(List<BalanceParser.Candidate> list) {
		return !list.isEmpty() && ticks - lastLineTick >= SETTLE_TICKS;
	}

	private void start(boolean manualRun) {
		reset();
		manual = manualRun;
		// Manual runs ask on their first tick. Automatic runs convert seconds to ticks, for
		// example 0.5 s becomes 10 ticks.
		waitTicks = manualRun ? 0 : (int) Math.round(config.joinDelaySeconds * 20.0);
		phase = Phase.WAITING;
	}

	/**
	 * Clears every per-run field; selfName is kept because askBalance overwrites it before it is
	 * used.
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

	private void tick(Minecraft client) {
		if (phase == Phase.IDLE) return;
		// With no player or connection, the phase is frozen instead of advanced, and ticks does
		// not grow.
		if (client.player == null || client.getConnection() == null) return;
		ticks++;

		switch (phase) {
			case WAITING -> { if (ticks >= waitTicks) askBalance(client); }
			case FIRST_BAL -> {
				// The phase moves on at the first quiet tick after a line, or after 20 ticks with
				// nothing read.
				if (ticks < LISTEN_TICKS && !settled(first)) return;  // keep reading until quiet or 1s
				// An empty reply brings up to 20 re-sends, each restarting the 20-tick window,
				// before the attempt counts as failed.
				if (first.isEmpty() && resends < FAST_RESENDS) {
					resends++;
					log("no /" + config.balanceCommand + " reply yet, re-sending (" + resends + "/" + FAST_RESENDS + ")");
					client.getConnection().sendCommand(config.balanceCommand);
					ticks = 0;
					lastLineTick = 0;
					return;
				}
				if (first.isEmpty()) failAttempt(client);
				else if (config.confirmTwice) {
					client.getConnection().sendCommand(config.balanceCommand);
					phase = Phase.SECOND_BAL;
					ticks = 0;
					lastLineTick = 0;
				} else finishReading(client, BalanceParser.best(first));
			}
			case SECOND_BAL -> {
				if (ticks < LISTEN_TICKS && !settled(second)) return;
				finishReading(client, BalanceParser.decide(first, second));
			}
			case PAY_DELAY -> { if (ticks >= PAY_DELAY_TICKS) sendPay(client); }
			case CONFIRM -> {
				if (confirmed) {
					tell(client, "Paid " + config.mainAccount + " (/" + sentPay + ")", GREEN);
					reset();
				} else if (ticks >= CONFIRM_TICKS) confirmFailed(client);
			}
			default -> {}
		}
	}

	private void askBalance(Minecraft client) {
		var conn = client.getConnection();
		if (client.player == null || conn == null) { reset(); return; }
		selfName = client.player.getGameProfile().name();
		// A manual run only refuses when logged in as the main account itself. Automatic runs also
		// need the config enabled, a known server address, and both server and account passing the
		// config's allow checks.
		if (manual) {
			if (selfName.equalsIgnoreCase(config.mainAccount)) {
				tell(client, "You're logged in as " + config.mainAccount + " (the main), so there's nothing to send.", RED);
				reset();
				return;
			}
		} else {
			String server = serverAddress(client);
			if (!config.enabled || server == null) { reset(); return; }
			if (!config.isAllowedServer(server) || !config.isAllowedAccount(selfName)) { reset(); return; }
		}

		// Clearing is needed here because failAttempt returns to WAITING without resetting the
		// lists.
		first.clear();
		second.clear();
		resends = 0;
		conn.sendCommand(config.balanceCommand);
		phase = Phase.FIRST_BAL;
		ticks = 0;
		lastLineTick = 0;
	}

	private void onGameMessage(Component message, boolean actionBar) {
		// In CONFIRM, chat is only checked for the payment confirmation, and no balance lines are
		// parsed.
		if (phase == Phase.CONFIRM) {
			checkPaid(message.getString());
			return;
		}

		List<BalanceParser.Candidate> target;
		if (phase == Phase.FIRST_BAL) target = first;
		else if (phase == Phase.SECOND_BAL) target = second;
		else return;

		var c = BalanceParser.candidate(message.getString(), actionBar,
				config.balanceKeywords, config.balanceRegex, List.of(selfName, config.mainAccount));
		// Updating lastLineTick restarts the settle window, so a multi-line reply is read until it
		// goes quiet.
		if (c != null && target.size() < MAX_LINES) {
			target.add(c);
			lastLineTick = ticks;
			log("money line (score " + c.score() + "): " + c.line());
		}
	}

	private void finishReading(Minecraft client, BalanceParser.Candidate line) {
		if (line == null) { failAttempt(client); return; }
		log("using balance line: " + line.line());
		// The config's trim, keep-on-alt and whole-number settings go into payable. A result of
		// zero or less, or below minimumToPay, ends the run without paying.
		BigDecimal payAmt = BalanceParser.payable(line.amount(), config.trimRoundedBalance,
				BigDecimal.valueOf(config.keepOnAlt), config.wholeNumbersOnly);
		if (payAmt.signum() <= 0 || payAmt.compareTo(BigDecimal.valueOf(config.minimumToPay)) < 0) {
			tell(client, "Balance is " + BalanceParser.format(line.amount().value()) + ", nothing to send.", GRAY);
			reset();
			return;
		}
		payAmount = BalanceParser.format(payAmt);
		payLine = line.line();
		// The pay itself is sent by tick after PAY_DELAY_TICKS, not here.
		phase = Phase.PAY_DELAY;
		ticks = 0;
	}

	private void failAttempt(Minecraft client) {
		// Manual runs get an empty schedule and fail on the first unreadable reply. Automatic runs
		// walk retrySeconds, so [5, 10] waits 100 and then 200 ticks before giving up.
		var tries = manual ? java.util.List.<Integer>of() : config.retrySeconds;
		if (attempt < tries.size()) {
			waitTicks = tries.get(attempt) * 20;
			log("could not read the balance (try " + (attempt + 1) + "), trying again in " + tries.get(attempt) + "s");
			attempt++;
			phase = Phase.WAITING;
			ticks = 0;
			return;
		}
		tell(client, "Couldn't read your balance after /" + config.balanceCommand + ", so nothing was paid.", RED);
		// The linked set drops duplicate lines from both replies but keeps their arrival order. At
		// most three are shown, each cut to 90 characters.
		var seen = new LinkedHashSet<String>();
		for (var c : first) seen.add(c.line());
		for (var c : second) seen.add(c.line());
		int shown = 0;
		for (var s : seen) {
			if (shown++ >= 3) break;
			tell(client, "saw: " + (s.length() > 90 ? s.substring(0, 90) + "..." : s), GRAY);
		}
		reset();
	}

	private void sendPay(Minecraft client) {
		var conn = client.getConnection();
		// Stops the run if the connection dropped or no main account is set between reading and
		// paying.
		if (conn == null || payAmount == null || config.mainAccount.isEmpty()) { reset(); return; }
		// Placeholders are replaced as plain text, so "pay %player% %amount%" with main account
		// Main and amount 10 becomes "pay Main 10".
		String cmd = config.payCommand.replace("%player%", config.mainAccount).replace("%amount%", payAmount);
		conn.sendCommand(cmd);
		log("sent /" + cmd + " (balance line: " + payLine + ")");
		sentPay = cmd;
		confirmed = false;
		afterPay.clear();
		phase = Phase.CONFIRM;
		ticks = 0;
	}

	private void checkPaid(String raw) {
		// Formatting codes are stripped and the mod's own prefixed lines are skipped, so its chat
		// output cannot confirm a payment.
		String server = raw.replaceAll("§.", "").trim();
		if (server.isEmpty() || server.startsWith(PREFIX.trim())) return;
		log("after /pay: " + server);
		if (afterPay.size() < 10) afterPay.add(server);
		String clean = BalanceParser.normalize(server).toLowerCase(Locale.ROOT);
		// Any line containing "paid" and the main account name, ignoring case after normalize,
		// confirms the pay.
		if (clean.contains("paid") && clean.contains(config.mainAccount.toLowerCase(Locale.ROOT))) {
			confirmed = true;
		}
	}

	private void confirmFailed(Minecraft client) {
		tell(client, "Sent /" + sentPay + " but the server didn't confirm it.", RED);
		if (afterPay.isEmpty())
			tell(client, "No reply at all - if a menu opened, the server wants you to confirm there.", GRAY);
		int shown = 0;
		for (var s : afterPay) {
			if (shown++ >= 3) break;
			tell(client, "server said: " + (s.length() > 90 ? s.substring(0, 90) + "..." : s), GRAY);
		}
		reset();
	}

	/**
	 * Returns the current server's address, or null when the client has no current server data.
	 */
	private static String serverAddress(Minecraft client) {
		try {
			var data = client.getCurrentServer();
			return data == null ? null : data.ip;
		} catch (LinkageError e) {
			// fallback: some mappings name it differently
			var data = invokeAny(client, "getCurrentServer", "getServerData");
			// If the client offers neither method, the connection's server data is tried next.
			if (data == null) data = invokeAny(client.getConnection(), "getServerData");
			if (data == null) return null;
			try {
				// The address is read from a public ip field, or from an ip() accessor if that
				// field is not found.
				Field ip = data.getClass().getField("ip");
				return (String) ip.get(data);
			} catch (ReflectiveOperationException ignored) {
				return invokeAny(data, "ip") instanceof String s ? s : null;
			}
		}
	}

	/**
	 * Tries each no-argument method name in order and returns the first successful result. Any
	 * lookup or invocation failure moves on to the next name, and null means none worked.
	 */
	private static Object invokeAny(Object target, String... names) {
		if (target == null) return null;
		for (String name : names) {
			try { return target.getClass().getMethod(name).invoke(target); }
			catch (ReflectiveOperationException | RuntimeException ignored) {}
		}
		return null;
	}

	/**
	 * Chat feedback needs a player; if the message call cannot be linked, the text goes to stdout
	 * instead.
	 */
	private static void tell(Minecraft client, String text, String color) {
		if (client.player == null) return;
		try { client.player.sendSystemMessage(Component.literal(color + PREFIX + text)); }
		catch (LinkageError e) { log(text); }
	}

	private static void log(String text) {
		System.out.println("[MibeLix] " + text);
	}

	private int setup(FabricClientCommandSource source, String mainAccount) {
		// Setup stores the main account together with the current server, so it refuses to run
		// when not connected to one.
		if (!Config.isValidName(mainAccount)) {
			source.sendError(Component.literal(PREFIX + "That doesn't look like a player name."));
			return 0;
		}
		String server = serverAddress(source.getClient());
		if (server == null) {
			source.sendError(Component.literal(PREFIX + "Join your server first, then run this command there."));
			return 0;
		}
		config.mainAccount = mainAccount;
		// After this, status lists the server, and the setup message says runs are limited to it.
		config.addServer(server);
		config.enabled = true;
		config.save(configFile);
		source.sendFeedback(Component.literal(GREEN + PREFIX + "Done. Main account: " + mainAccount
				+ ", server: " + Config.normalizeServer(server) + ". It now only runs on this server. Type /autopay now to try it."));
		return 1;
	}

	private int runNow(FabricClientCommandSource source) {
		// Starts a manual run, which skips the enabled and server checks in askBalance.
		start(true);
		return 1;
	}

	private int setEnabled(FabricClientCommandSource source, boolean value) {
		config.enabled = value;
		config.save(configFile);
		source.sendFeedback(Component.literal((value ? GREEN : YELLOW) + PREFIX
				+ "Automatic pay on join is now " + (value ? "ON" : "OFF") + "."));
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
		// A run already in progress continues and reads the newly loaded config object from here
		// on.
		config = Config.load(configFile);
		upgradeConfig();
		source.sendFeedback(Component.literal(GREEN + PREFIX + "Config reloaded."));
		return 1;
	}
}
