/*
 * Checks Config on its own: load reads and sanitizes a JSON file, and isAllowedServer,
 * isAllowedAccount and addServer apply the server and account lists. load writes the given text
 * into a per-test directory first, so non-standard tokens such as NaN reach the loader.
 */
package com.mibelix;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the commands and the pay run rest on: what sanitize makes of a file, and the allowlists. */
class ConfigTest {

    @TempDir
    Path dir;

    private Config load(String json) throws Exception {
        Path file = dir.resolve("mibelix.json");
        Files.writeString(file, json);
        return Config.load(file);
    }

    @Test
    void sanitizePutsDefaultsInPlaceOfNulls() throws Exception {
        // Every nullable field is null, so each must fall back to its default.
        Config config = load("{\"mainAccount\": null, \"servers\": null, \"altAccounts\": null, \"balanceKeywords\": null,"
                + " \"retrySeconds\": null, \"balanceCommand\": null, \"payCommand\": null, \"balanceRegex\": null}");
        Config defaults = new Config();
        // The same placeholder main that status shows on a new install.
        assertEquals("MainAccount", config.mainAccount);
        assertEquals(List.of(), config.servers);
        assertEquals(List.of(), config.altAccounts);
        assertEquals(defaults.balanceKeywords, config.balanceKeywords);
        assertEquals(List.of(10, 30, 60, 120), config.retrySeconds);
        assertEquals("bal", config.balanceCommand);
        assertEquals("pay %player% %amount%", config.payCommand);
        assertEquals("", config.balanceRegex);
    }

    @Test
    void sanitizeHoldsValuesToTheirRules() throws Exception {
        Config config = load("{\"mainAccount\": \" Boss \", \"retrySeconds\": [0, 5000, null, 1, 2, 3, 4, 5, 6, 7, 8, 9],"
                + " \"balanceCommand\": \" /money \", \"payCommand\": \"/pay %player% %amount%\","
                + " \"joinDelaySeconds\": 100, \"keepOnAlt\": -3, \"minimumToPay\": NaN}");
        assertEquals("Boss", config.mainAccount);
        // 0 rises to 1, 5000 falls to 3600, the null is dropped and only the first ten entries
        // remain, so 9 falls off.
        assertEquals(List.of(1, 3600, 1, 2, 3, 4, 5, 6, 7, 8), config.retrySeconds);
        // Trimmed and with the leading slash removed, as for the pay command.
        assertEquals("money", config.balanceCommand);
        assertEquals("pay %player% %amount%", config.payCommand);
        assertEquals(60.0, config.joinDelaySeconds);
        assertEquals(0.0, config.keepOnAlt);
        // The delay is capped at 60, a negative keepOnAlt is raised to 0, and a NaN minimum is
        // replaced by 1.0.
        assertEquals(1.0, config.minimumToPay);

        config = load("{\"mainAccount\": \"bad name\", \"payCommand\": \"pay %player% all\", \"joinDelaySeconds\": -1}");
        assertEquals("MainAccount", config.mainAccount);
        // A template without %amount% falls back to the default.
        assertEquals("pay %player% %amount%", config.payCommand);
        assertEquals(0.0, config.joinDelaySeconds);
    }

    @Test
    void theServerAllowlistIgnoresCaseAndTheDefaultPortAndEmptyMeansAny() {
        Config config = new Config();
        assertTrue(config.isAllowedServer("anywhere.net"));
        // Added straight to the list, skipping addServer's normalizing, so the check itself must
        // ignore case and port 25565.
        config.servers.add("Play.Example.org:25565");
        assertTrue(config.isAllowedServer("PLAY.example.org"));
        assertTrue(config.isAllowedServer("play.example.org:25565"));
        // Only the default port is ignored; 25566 must match.
        assertFalse(config.isAllowedServer("play.example.org:25566"));
        assertFalse(config.isAllowedServer("other.org"));
    }

    @Test
    void theMainIsNeverAllowedAndAnEmptyAccountListMeansEveryoneElse() {
        Config config = new Config();
        config.mainAccount = "Boss";
        assertFalse(config.isAllowedAccount("boss"));
        // With no alt list, anyone but the main is allowed, and the main is matched without regard
        // to case.
        assertTrue(config.isAllowedAccount("Alt1"));
        config.altAccounts = new ArrayList<>(List.of(" alt1 ", "Boss"));
        // List entries are trimmed and case-folded, yet the main stays refused even when listed.
        assertTrue(config.isAllowedAccount("Alt1"));
        assertFalse(config.isAllowedAccount("Boss"));
        assertFalse(config.isAllowedAccount("Alt2"));
    }

    @Test
    void addServerAddsANewServerNormalizedAndRefusesOneListed() {
        Config config = new Config();
        assertTrue(config.addServer("Play.Example.org:25565"));
        // Same server once lowercased and stripped of port 25565, so it is refused.
        assertFalse(config.addServer("play.example.org"));
        assertTrue(config.addServer("Other.org"));
        assertEquals(List.of("play.example.org", "other.org"), config.servers);
    }
}
