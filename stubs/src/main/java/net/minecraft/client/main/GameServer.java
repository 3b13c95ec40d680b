// Stand-in for the game's server: it keeps each account's balance and answers the balance and pay commands.
package net.minecraft.client.main;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GameServer {

    private final Map<String, BigDecimal> balances = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<String> replies = new ArrayList<>();

    /** An account new to the server starts with {@code balance}; one seen before keeps its own. */
    public void join(String player, BigDecimal balance) {
        balances.putIfAbsent(key(player), balance);
    }

    /** A command from {@code player}, without its slash; its reply waits for {@link #takeReplies()}. */
    public void command(String player, String command) {
        received.add(command);
        String[] words = command.trim().split(" +");
        replies.add(switch (words[0].toLowerCase(Locale.ROOT)) {
            case "bal", "balance", "money" -> "Balance: $" + money(balance(player));
            case "pay" -> pay(player, words);
            default -> "Unknown command.";
        });
    }

    private String pay(String player, String[] words) {
        BigDecimal amount = null;
        try {
            amount = words.length == 3 ? new BigDecimal(words[2]) : null;
        } catch (NumberFormatException ignored) {
            // answered with the usage below
        }
        if (amount == null || amount.signum() <= 0) {
            return "Usage: /pay <player> <amount>";
        }
        if (amount.compareTo(balance(player)) > 0) {
            return "You don't have enough money.";
        }
        balances.put(key(player), balance(player).subtract(amount));
        balances.put(key(words[1]), balance(words[1]).add(amount));
        return "You paid " + words[1] + " $" + money(amount) + ".";
    }

    public BigDecimal balance(String player) {
        return balances.getOrDefault(key(player), BigDecimal.ZERO);
    }

    /** Every command received, in order. */
    public List<String> received() {
        return List.copyOf(received);
    }

    /** The replies not yet delivered, which are then gone. */
    public List<String> takeReplies() {
        List<String> taken = List.copyOf(replies);
        replies.clear();
        return taken;
    }

    private static String money(BigDecimal amount) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(amount);
    }

    private static String key(String player) {
        return player.toLowerCase(Locale.ROOT);
    }
}
