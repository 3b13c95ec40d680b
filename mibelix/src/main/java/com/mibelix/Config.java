package com.mibelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Persistent configuration.
 *
 * <p>Loaded with GSON and re-saved after every load so that missing fields get their
 * defaults written back. A file that could not be read is left as it is.
 */
public class Config {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Pattern VALID_NAME = Pattern.compile("^[.A-Za-z0-9_]{1,32}$");

    /** The file could not be read, so it is not written over at load or upgrade. */
    transient boolean unreadable;

    /** Config format version. */
    public int configVersion = 0;

    /** Master kill-switch. */
    public boolean enabled = true;

    /** Main account used when none or an invalid one is configured. */
    public static final String DEFAULT_MAIN = "MainAccount";

    /** Never paid. */
    public String mainAccount = DEFAULT_MAIN;

    /** Whitelist of servers the mod may act on. Empty means "anywhere". */
    public List<String> servers = new ArrayList<>();

    /** Whitelist of accounts that may ever be paid. Empty means "everyone but main". */
    public List<String> altAccounts = new ArrayList<>();

    /** Command sent to read a balance. Leading slash optional. */
    public String balanceCommand = "bal";

    /** Command sent to pay; {@code %player%} and {@code %amount%} are substituted. */
    public String payCommand = "pay %player% %amount%";

    /** Seconds to wait after joining. */
    public double joinDelaySeconds = 3.0;

    /** Delays before retrying after silence, in seconds. At most ten entries, each 1 to 3600. */
    public List<Integer> retrySeconds = new ArrayList<>(List.of(10, 30, 60, 120));

    /** Ask again once before paying. */
    public boolean confirmTwice = true;

    /** Coins to leave behind on each alt. 0 drains the account completely. */
    public double keepOnAlt = 0.0;

    /** Balances smaller than this are treated as "nothing to pay". */
    public double minimumToPay = 1.0;

    /** Subtract the rounding bias of abbreviated amounts. */
    public boolean trimRoundedBalance = true;

    /** Round down to whole coins. */
    public boolean wholeNumbersOnly = false;

    /** Words that raise a message's score as a balance reply. */
    public List<String> balanceKeywords = new ArrayList<>(List.of(
            "balance", "bal:", "you have", "money", "coins", "purse"));

    /**
     * Optional extraction rule that replaces keyword scoring. When the first capture group
     * matched, it is the balance fragment; otherwise the whole match is.
     */
    public String balanceRegex = "";

    public static Config load(Path file) {
        Config config = null;
        if (Files.isRegularFile(file)) {
            try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = GSON.fromJson(reader, Config.class);
            } catch (IOException | RuntimeException e) {
                System.err.println("[MibeLix] Could not read " + file + ", using defaults: " + e);
                config = new Config();
                config.unreadable = true;
            }
        }
        if (config == null) {
            config = new Config();
        }
        config.sanitize();
        if (!config.unreadable) {
            config.save(file);
        }
        return config;
    }

    public void save(Path file) {
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[MibeLix] Could not save " + file + ": " + e);
        }
    }

    /** Fills in anything GSON left null and clamps values that would be nonsense. */
    private void sanitize() {
        Config defaults = new Config();
        mainAccount = (mainAccount == null || !isValidName(mainAccount.trim()))
                ? DEFAULT_MAIN : mainAccount.trim();
        if (servers == null) {
            servers = new ArrayList<>();
        }
        if (altAccounts == null) {
            altAccounts = new ArrayList<>();
        }
        if (balanceKeywords == null) {
            balanceKeywords = defaults.balanceKeywords;
        }
        if (retrySeconds == null) {
            retrySeconds = defaults.retrySeconds;
        }
        List<Integer> cleanRetries = new ArrayList<>();
        for (Integer delay : retrySeconds) {
            if (delay != null && cleanRetries.size() < 10) {
                cleanRetries.add(Math.max(1, Math.min(3600, delay)));
            }
        }
        retrySeconds = cleanRetries;
        if (balanceCommand == null || balanceCommand.isBlank()) {
            balanceCommand = defaults.balanceCommand;
        }
        if (payCommand == null || !payCommand.contains("%player%") || !payCommand.contains("%amount%")) {
            payCommand = defaults.payCommand;
        }
        if (balanceRegex == null) {
            balanceRegex = "";
        }
        balanceCommand = stripSlash(balanceCommand);
        payCommand = stripSlash(payCommand);
        joinDelaySeconds = clamp(joinDelaySeconds, 0, 60, defaults.joinDelaySeconds);
        keepOnAlt = clamp(keepOnAlt, 0, Double.MAX_VALUE, 0);
        minimumToPay = clamp(minimumToPay, 0, Double.MAX_VALUE, defaults.minimumToPay);
    }

    private static double clamp(double value, double min, double max, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return fallback;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static String stripSlash(String command) {
        String trimmed = command.trim();
        return trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
    }

    /** Checks {@code name} against the account-name pattern. */
    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }

    /** Lowercases and drops a trailing default port, for whitelist comparison. */
    public static String normalizeServer(String address) {
        if (address == null) {
            return "";
        }
        String result = address.trim().toLowerCase(Locale.ROOT);
        if (result.endsWith(":25565")) {
            result = result.substring(0, result.length() - ":25565".length());
        }
        return result;
    }

    public boolean isAllowedServer(String address) {
        if (servers.isEmpty()) {
            return true;
        }
        String current = normalizeServer(address);
        for (String entry : servers) {
            if (normalizeServer(entry).equals(current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the server to the whitelist. Returns {@code false} when the non-empty whitelist
     * already contains it.
     */
    public boolean addServer(String address) {
        if (!servers.isEmpty() && isAllowedServer(address)) {
            return false;
        }
        servers.add(normalizeServer(address));
        return true;
    }

    /** The main account is excluded even if it is also in the alt list. */
    public boolean isAllowedAccount(String name) {
        if (name == null || name.equalsIgnoreCase(mainAccount)) {
            return false;
        }
        if (altAccounts.isEmpty()) {
            return true;
        }
        for (String entry : altAccounts) {
            if (entry != null && entry.trim().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
