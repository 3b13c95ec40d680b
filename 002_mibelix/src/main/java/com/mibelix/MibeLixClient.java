/*
 * Automatically pays money from the logged-in account to a configured main account, driven by a
 * small state machine. A connection join or `/autopay now` calls `start`, and the end-of-tick
 * handler then advances `phase`. It waits, sends the balance command and opens a listening window
 * in which `onGameMessage` collects scored candidate lines. It can optionally ask a second time
 * and reconcile the two readings, then computes the payable amount and, after a short delay, sends
 * the pay command built from a template. `ticks` is reset on every phase change, so each threshold
 * counts from the start of its own phase. The `/autopay` client commands edit and save the shared
 * `config`.
 */
package com.mibelix;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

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

public class MibeLixClient implements ClientModInitializer {

	/**
	 * IDLE makes the tick and message handlers do nothing; each other phase is left once `ticks`
	 * reaches its own threshold.
	 */
	private enum Phase {
		IDLE,
		WAITING,
		FIRST_BAL,
		SECOND_BAL,
		PAY_DELAY
	}

	private static final String PREFIX = "[AutoPay] ";
	private static final String RED = "§c";
	private static final String GREEN = "§a";
	private static final String YELLOW = "§e";
	private static final String GRAY = "§7";

	// after sending the balance command, how long we wait for it to show up in chat
	private static final int LISTEN_TICKS = 40;
	// wait this long before sending the pay command
	private static final int PAY_DELAY_TICKS = 10;
	// most money lines kept per reading
	private static final int MAX_LINES = 30;

	private Config config;
	private Path configFile;

	/**
	 * `waitTicks` is the threshold for WAITING, `attempt` indexes `retrySeconds`, and `manual`
	 * marks a `/autopay now` run, which skips the server and account checks and never retries.
	 */
	private Phase phase = Phase.IDLE;
	private int ticks;
	private int waitTicks;
	private int attempt;
	private boolean manual;

	// filled with what we see in chat while the balance is "showing"
	private final List<BalanceParser.Candidate> first = new ArrayList<>();
	/**
	 * Filled only during SECOND_BAL, when `confirmTwice` is set.
	 */
	private final List<BalanceParser.Candidate> second = new ArrayList<>();
	/**
	 * Set in `finishReading` and cleared by `reset`; `payLine` is echoed after paying so the user
	 * can see which line the amount came from.
	 */
	private String payAmount;
	private String payLine;

	// name of the logged-in account
	private String selfName = "";

	@Override
	public void onInitializeClient() {
		configFile = FabricLoader.getInstance().getConfigDir().resolve("mibelix.json");
		config = Config.load(configFile);

		// Joining only schedules a run; the server and account checks happen later, in
		// `askBalance`.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			if (config.enabled) {
				start(false);
			}
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			class_634 conn = client.method_1562();
			// Resets only when no connection is left or the disconnecting handler is the current
			// one, so a disconnect event for a different handler does not cancel the run.
			if (conn == null || conn == handler) {
				reset();
			}
		});

		ClientTickEvents.END_CLIENT_TICK.register(this::tick);
		ClientReceiveMessageEvents.GAME.register(this::onGameMessage);
		// A bare `/autopay` and `/autopay status` both show the status.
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

	/**
	 * Calling `reset` first discards any run in progress. For example, `joinDelaySeconds` 2.5
	 * gives 50 ticks, while a manual run waits 0 ticks and asks on the first tick.
	 */
	private void start(boolean manual) {
		reset();
		this.manual = manual;
		this.waitTicks = manual ? 0 : (int) Math.round(config.joinDelaySeconds * 20.0);
		this.phase = Phase.WAITING;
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

	private void tick(class_310 client) {
		if (phase == Phase.IDLE) {
			return;
		}
		// While the player or connection is missing the counter is not advanced, so a wait pauses
		// rather than expires.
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
				if (ticks >= LISTEN_TICKS) {
					if (first.isEmpty()) {
						failAttempt(client);
						return;
					}
					if (config.confirmTwice) {
						// ask a second time to confirm the reading
						client.method_1562().method_45730(config.balanceCommand);
						phase = Phase.SECOND_BAL;
						ticks = 0;
					} else {
						finishReading(client, BalanceParser.best(first));
					}
				}
			}
			case SECOND_BAL -> {
				if (ticks >= LISTEN_TICKS) {
					finishReading(client, BalanceParser.decide(first, second));
				}
			}
			case PAY_DELAY -> {
				if (ticks >= PAY_DELAY_TICKS) {
					sendPay(client);
				}
			}
			default -> {
			}
		}
	}

	private void askBalance(class_310 client) {
		class_634 connection = client.method_1562();
		if (client.field_1724 == null || connection == null) {
			reset();
			return;
		}
		// Captured here so `onGameMessage` can pass it to the parser alongside the main account's
		// name.
		selfName = client.field_1724.method_7334().name();

		if (manual) {
			// The match ignores case.
			if (selfName.equalsIgnoreCase(config.mainAccount)) {
				tell(client,
					"You're logged in as " + config.mainAccount + " (the main), so there's nothing to send.",
					RED);
				reset();
				return;
			}
		} else {
			// `enabled` is checked again because it may have been switched off during the join
			// delay.
			class_642 server = client.method_1558();
			if (!config.enabled || server == null) {
				reset();
				return;
			}
			if (!config.isAllowedServer(server.field_3761) || !config.isAllowedAccount(selfName)) {
				reset();
				return;
			}
		}

		// Clears the lists so lines seen in an earlier attempt do not count toward this one.
		first.clear();
		second.clear();
		connection.method_45730(config.balanceCommand);
		phase = Phase.FIRST_BAL;
		ticks = 0;
	}

	private void onGameMessage(class_2561 message, boolean overlay) {
		List<BalanceParser.Candidate> list;
		if (phase == Phase.FIRST_BAL) {
			list = first;
		} else if (phase == Phase.SECOND_BAL) {
			list = second;
		} else {
			return;
		}

		// Returns null for lines that do not qualify as a money line; lines arriving once the list
		// holds `MAX_LINES` entries are dropped.
		BalanceParser.Candidate cand = BalanceParser.candidate(
			message.getString(),
			overlay,
			config.balanceKeywords,
			config.balanceRegex,
			List.of(selfName, config.mainAccount));
		if (cand != null && list.size() < MAX_LINES) {
			list.add(cand);
			log("money line (score " + cand.score() + "): " + cand.line());
		}
	}

	private void finishReading(class_310 client, BalanceParser.Candidate balance) {
		if (balance == null) {
			failAttempt(client);
			return;
		}

		log("using balance line: " + balance.line());
		// `payable` applies trimming, the amount to keep on this account and the whole-number
		// rule. If `minimumToPay` is 100 and the result is 80, nothing is sent. The message then
		// shows the raw balance, not the payable amount.
		BigDecimal money = BalanceParser.payable(
			balance.amount(), config.trimRoundedBalance, BigDecimal.valueOf(config.keepOnAlt), config.wholeNumbersOnly);
		if (money.signum() <= 0 || money.compareTo(BigDecimal.valueOf(config.minimumToPay)) < 0) {
			tell(client, "Balance is " + BalanceParser.format(balance.amount().value()) + ", nothing to send.", GRAY);
			reset();
			return;
		}

		payAmount = BalanceParser.format(money);
		payLine = balance.line();
		phase = Phase.PAY_DELAY;
		ticks = 0;
	}

	private void failAttempt(class_310 client) {
		// Example with `retrySeconds` [5, 10]: the first failure waits 100 ticks and the second
		// waits 200. The third failure falls through to the report below. A manual run reports on
		// its first failure.
		List<Integer> retries = manual ? List.of() : config.retrySeconds;
		if (attempt < retries.size()) {
			waitTicks = retries.get(attempt) * 20;
			log("could not read the balance (try " + (attempt + 1) + "), trying again in " + retries.get(attempt) + "s");
			attempt++;
			phase = Phase.WAITING;
			ticks = 0;
			return;
		}

		tell(client,
			"Couldn't read your balance after /" + config.balanceCommand + ", so nothing was paid.",
			RED);
		// show up to three of the lines that were seen
		Set<String> saw = new LinkedHashSet<>();
		for (BalanceParser.Candidate cand : first) {
			saw.add(cand.line());
		}
		for (BalanceParser.Candidate cand : second) {
			saw.add(cand.line());
		}
		int shown = 0;
		for (String line : saw) {
			if (shown++ >= 3) {
				break;
			}
			String cut = line.length() > 90 ? line.substring(0, 90) + "..." : line;
			tell(client, "saw: " + cut, GRAY);
		}
		reset();
	}

	private void sendPay(class_310 client) {
		class_634 connection = client.method_1562();
		// The connection and the main account are checked again because the config may have been
		// reloaded during the delay.
		if (connection == null || payAmount == null || config.mainAccount.isEmpty()) {
			reset();
			return;
		}
		// Example: the template "pay %player% %amount%" with main "Main1" and amount "250" gives
		// "pay Main1 250". It is sent without a slash, and the slash appears only in the chat
		// message.
		String command = config.payCommand
			.replace("%player%", config.mainAccount)
			.replace("%amount%", payAmount);
		connection.method_45730(command);
		tell(client, "Sent /" + command, GREEN);
		tell(client, "balance read from: " + payLine, GRAY);
		log("sent /" + command);
		reset();
	}

	/**
	 * Does nothing when no player exists, so messages produced while disconnected are lost.
	 */
	private static void tell(class_310 client, String text, String color) {
		if (client.field_1724 != null) {
			client.field_1724.method_7353(class_2561.method_43470(color + PREFIX + text), false);
		}
	}

	private static void log(String text) {
		System.out.println("[MibeLix] " + text);
	}

	// commands

	private int setup(FabricClientCommandSource source, String name) {
		// The current server is added to the allowed list, and enabling and saving happen
		// together, so the setting survives a restart.
		if (!Config.isValidName(name)) {
			source.sendError(class_2561.method_43470(PREFIX + "That doesn't look like a player name."));
			return 0;
		}
		class_642 server = source.getClient().method_1558();
		if (server == null) {
			source.sendError(class_2561.method_43470(PREFIX + "Join your server first, then run this command there."));
			return 0;
		}
		config.mainAccount = name;
		config.addServer(server.field_3761);
		config.enabled = true;
		config.save(configFile);
		source.sendFeedback(class_2561.method_43470(GREEN + PREFIX + "Done. Main account: " + name
			+ ", server: " + Config.normalizeServer(server.field_3761)
			+ ". It now only runs on this server. Type /autopay now to try it."));
		return 1;
	}

	private int runNow(FabricClientCommandSource source) {
		start(true);
		return 1;
	}

	private int setEnabled(FabricClientCommandSource source, boolean value) {
		// Only join-triggered runs read this flag; manual runs ignore it. A run already in WAITING
		// stops at `askBalance` once the flag is off.
		config.enabled = value;
		config.save(configFile);
		source.sendFeedback(class_2561.method_43470(
			(value ? GREEN : YELLOW) + PREFIX + "Automatic pay on join is now " + (value ? "ON" : "OFF") + "."));
		return 1;
	}

	private int status(FabricClientCommandSource source) {
		String main = config.mainAccount;
		// An empty server list is displayed as "any".
		String servers = config.servers.isEmpty() ? "any" : String.join(", ", config.servers);
		source.sendFeedback(class_2561.method_43470(YELLOW + PREFIX
			+ (config.enabled ? "ON" : "OFF") + " | main: " + main + " | servers: " + servers));
		source.sendFeedback(class_2561.method_43470(GRAY + "/autopay setup <main> | now | on | off | reload"));
		return 1;
	}

	private int reload(FabricClientCommandSource source) {
		// The whole config object is replaced, so a run in progress uses the new values from its
		// next step on.
		config = Config.load(configFile);
		source.sendFeedback(class_2561.method_43470(GREEN + PREFIX + "Config reloaded."));
		return 1;
	}
}
