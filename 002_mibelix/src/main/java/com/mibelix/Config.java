package com.mibelix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Settings stored in mibelix.json. Each public field is a JSON key, and Gson fills only the
 * keys present in the file.
 */
public class Config {
    /**
     * HTML escaping is off so characters like < > & = in commands stay readable in the file.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();

    /**
     * Accepts 1 to 32 letters, digits, underscores or dots. Both setup and sanitize reject
     * anything else.
     */
    private static final Pattern VALID_NAME = Pattern.compile("^[.A-Za-z0-9_]{1,32}$");

    public boolean enabled = true;

    // Who the alt sends to.
    public static final String DEFAULT_MAIN = "SampleMain";

    public String mainAccount = DEFAULT_MAIN;

    // Servers where the alt auto-pays on join ("hypixel.net" and
    // "hypixel.net:25565" count as the same server). Leave empty to allow any server.
    public List<String> servers = new ArrayList<>();

    // The roster. Leave at [] and any OTHER account on a server you've allowed runs.
    // List account names and only those run.
    public List<String> altAccounts = new ArrayList<>();

    // The command used to check the balance.
    public String balanceCommand = "bal";

    // Use %player% for the recipient and %amount% for the amount.
    public String payCommand = "pay %player% %amount%";

    // How many seconds to wait after join before checking the balance.
    public double joinDelaySeconds = 3.0;

    // If the balance can't be read, wait this many seconds then try again. Leave as [] to turn off.
    public List<Integer> retrySeconds = new ArrayList<>(List.of(10, 30, 60, 120));

    // Read the balance a second time before paying.
    public boolean confirmTwice = true;

    // Amount to keep on the alt.
    public double keepOnAlt = 0.0;

    /**
     * Amounts below this are not sent. A value of 0 removes the floor.
     */
    public double minimumToPay = 1.0;

    public boolean trimRoundedBalance = true;

    // Send only whole numbers with no cents.
    public boolean wholeNumbersOnly = false;

    // Words that mark a chat line as a balance line.
    public List<String> balanceKeywords = new ArrayList<>(List.of(
        "balance", "bal:", "you have",
        "money", "coins", "purse"
    ));

    /**
     * Passed to the parser as is; sanitize only turns null into an empty string.
     */
    public String balanceRegex = "";

    public static Config load(Path file) {
        Config config = null;
        boolean unreadable = false;
        // A missing or unreadable file means defaults. An empty file makes Gson return null, which
        // the next check catches.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = GSON.fromJson(reader, Config.class);
            } catch (IOException | RuntimeException e) {
                System.err.println("[MibeLix] Could not read " + file + ", using defaults: " + e);
                unreadable = true;
            }
        }
        if (config == null) config = new Config();
        config.sanitize();
        if (!unreadable) config.save(file); // write back, so any fields added in updates show up here
        return config;
    }

    public void save(Path file) {
        try {
            // Write errors are only logged, so loading still succeeds when the file can't be
            // saved.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            System.err.println("[MibeLix] Could not save " + file + ": " + e);
        }
    }

    // A hand-edited config can hold nulls and junk. Settle it before anything uses it.
    private void sanitize() {
        // A fresh instance supplies the default values.
        Config defaults = new Config();

        if (servers == null) servers = new ArrayList<>();
        if (altAccounts == null) altAccounts = new ArrayList<>();

        if (balanceCommand == null || balanceCommand.isBlank()) balanceCommand = defaults.balanceCommand;
        // sendPay fills these placeholders, so a command missing either one reverts to the
        // default.
        if (payCommand == null || !payCommand.contains("%player%") || !payCommand.contains("%amount%")) {
            payCommand = defaults.payCommand;
        }
        if (balanceRegex == null) balanceRegex = "";
        if (mainAccount == null || !isValidName(mainAccount.trim())) mainAccount = DEFAULT_MAIN;
        else mainAccount = mainAccount.trim();

        if (balanceKeywords == null) balanceKeywords = defaults.balanceKeywords;
        if (retrySeconds == null) retrySeconds = defaults.retrySeconds;
        List<Integer> kept = new ArrayList<>();
        for (Integer t : retrySeconds) {
            // Null entries are dropped, at most 10 are kept, and each is held to 1..3600 seconds.
            // For example, [0, 5000, null] becomes [1, 3600].
            if (t != null && kept.size() < 10) kept.add(Math.max(1, Math.min(3600, t)));
        }
        retrySeconds = kept;

        // Accept a stray leading slash on the commands.
        balanceCommand = stripSlash(balanceCommand);
        payCommand = stripSlash(payCommand);

        // Clamp numbers into range; NaN or infinite values fall back to a default.
        joinDelaySeconds = clamp(joinDelaySeconds, 0, 60, defaults.joinDelaySeconds);
        keepOnAlt = clamp(keepOnAlt, 0, Double.MAX_VALUE, 0);
        minimumToPay = clamp(minimumToPay, 0, Double.MAX_VALUE, defaults.minimumToPay);
    }

    private static double clamp(double value, double min, double max, double fallback) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return fallback;
        return Math.max(min, Math.min(max, value));
    }

    private static String stripSlash(String command) {
        String c = command.trim();
        return c.startsWith("/") ? c.substring(1) : c;
    }

    public static boolean isValidName(String name) {
        return name != null && VALID_NAME.matcher(name).matches();
    }

    // Minecraft servers listen on 25565 unless stated otherwise, so
    // "hypixel.net" and "hypixel.net:25565" are the same place.
    public static String normalizeServer(String ip) {
        if (ip == null) return "";
        String s = ip.trim().toLowerCase(Locale.ROOT);
        // Only the exact default port is removed. "Play.Example.org:25566" becomes
        // "play.example.org:25566".
        if (s.endsWith(":25565")) s = s.substring(0, s.length() - ":25565".length());
        return s;
    }

    public boolean isAllowedServer(String ip) {
        if (servers.isEmpty()) return true;
        String here = normalizeServer(ip);
        for (String s : servers) {
            if (normalizeServer(s).equals(here)) return true;
        }
        return false;
    }

    // Returns true if it was new, false if it was already listed.
    public boolean addServer(String ip) {
        // An empty list already allows every server, so the first server added always goes in.
        if (!servers.isEmpty() && isAllowedServer(ip)) return false;
        servers.add(normalizeServer(ip));
        return true;
    }

    public boolean isAllowedAccount(String player) {
        // The configured main account is the one you collect to, never the payer.
        if (player == null || player.equalsIgnoreCase(mainAccount)) return false;
        if (altAccounts.isEmpty()) return true;
        for (String alt : altAccounts) {
            if (alt != null && alt.trim().equalsIgnoreCase(player)) return true;
        }
        return false;
    }
}
