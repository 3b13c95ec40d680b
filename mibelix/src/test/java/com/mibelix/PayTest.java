/*
 * Runs the pay flow against the host's server: after a join the mod sends the balance command,
 * reads the reply and sends a pay command to the main account Boss, or reports why not. Each test
 * writes a config with Boss as main and one retry of one second, starts the host as some account
 * on play.example.org with a given balance, then advances client ticks and checks the commands the
 * server received and the lines shown.
 */
package com.mibelix;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 2, 4 and 8: the pay run against the stand-in server, on join and by hand. */
class PayTest {

    @TempDir
    Path dir;

    /** Starts the host as {@code username} on play.example.org, with main Boss and {@code settings} in the file. */
    private Main join(String version, String username, String balance, String settings) throws Exception {
        // settings is spliced inside the JSON object, so it is empty or starts with a comma.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/mibelix.json"),
                "{\"mainAccount\": \"Boss\", \"retrySeconds\": [1]" + settings + "}");
        Main host = Main.start(dir, version, username, "play.example.org", new BigDecimal(balance));
        host.join();
        return host;
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void anAllowedAltPaysItsBalanceToTheMainOnJoin(String version) throws Exception {
        Main host = join(version, "Alt1", "1234.56", ", \"servers\": [\"play.example.org\"]");
        int balAt = 0;
        int payAt = 0;
        // Ticks one at a time to record the first tick at which each command arrives.
        for (int tick = 1; tick <= 100; tick++) {
            host.tick(1);
            List<String> received = host.server().received();
            balAt = balAt == 0 && received.contains("bal") ? tick : balAt;
            payAt = payAt == 0 && received.contains("pay Boss 1234") ? tick : payAt;
        }
        // 30 ticks is 1.5 seconds at 20 ticks a second, the default join delay.
        assertEquals(30, balAt);
        assertTrue(payAt - balAt >= 20, "pay " + (payAt - balAt) + " ticks after bal");
        // One of each; the default whole-number rounding drops the .56.
        assertEquals(List.of("bal", "pay Boss 1234"), host.server().received());
        assertTrue(host.shown().contains("[AutoPay] Paid Boss (/pay Boss 1234)"));
        // The server moved the money, so Boss holds 1234.
        assertEquals(0, new BigDecimal("1234").compareTo(host.server().balance("Boss")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void confirmTwiceReadsTheBalanceTwiceBeforePaying(String version) throws Exception {
        Main host = join(version, "Alt1", "1234.56", ", \"configVersion\": 4, \"confirmTwice\": true");
        host.tick(100);
        // Two reads, then a pay that keeps the decimals, unlike the runs on a file without
        // configVersion.
        assertEquals(List.of("bal", "bal", "pay Boss 1234.56"), host.server().received());
        assertTrue(host.shown().contains("[AutoPay] Paid Boss (/pay Boss 1234.56)"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void nothingIsPaidOffTheListsOrBelowTheMinimum(String version) throws Exception {
        // Server not listed: not even bal is sent.
        Main host = join(version, "Alt1", "1234.56", ", \"servers\": [\"other.org\"]");
        host.tick(100);
        assertEquals(List.of(), host.server().received());

        // Alt2 is outside altAccounts.
        host = join(version, "Alt2", "1234.56", ", \"altAccounts\": [\"Alt1\"]");
        host.tick(100);
        assertEquals(List.of(), host.server().received());

        host = join(version, "Alt1", "0.5", "");
        host.tick(100);
        // 0.5 is read but leaves nothing to send, so the run ends after bal.
        assertEquals(List.of("bal"), host.server().received());
        assertTrue(host.shown().contains("[AutoPay] Balance is 0.5, nothing to send."));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void aBalanceNeverReadIsAskedAgainThenRetriedThenReported(String version) throws Exception {
        // The slash is stripped, and the server never answers purse with a balance.
        Main host = join(version, "Alt1", "1234.56", ", \"balanceCommand\": \"/purse\"");
        host.tick(2000);
        List<String> received = host.server().received();
        // 42 pins how often the balance is asked and retried before giving up; nothing else is
        // sent.
        assertEquals(42, Collections.frequency(received, "purse"), received::toString);
        assertEquals(42, received.size());
        assertTrue(host.shown().contains("[AutoPay] Couldn't read your balance after /purse, so nothing was paid."));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void aPayTheServerDoesNotConfirmIsReported(String version) throws Exception {
        Main host = join(version, "Alt1", "1234.56", ", \"payCommand\": \"give %player% %amount%\"");
        host.tick(200);
        assertEquals(List.of("bal", "give Boss 1234"), host.server().received());
        List<String> shown = host.shown();
        // The failure line is followed by the server's own reply.
        assertEquals(List.of("[AutoPay] Sent /give Boss 1234 but the server didn't confirm it.",
                "[AutoPay] server said: Unknown command."), shown.subList(shown.size() - 2, shown.size()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void nowPaysAtOnceOffTheServerListButNotAsTheMain(String version) throws Exception {
        // Disabled and on an unlisted server, so only the typed command can start a run.
        Main host = join(version, "Alt1", "1234.56", ", \"enabled\": false, \"servers\": [\"other.org\"]");
        host.type("/autopay now");
        host.tick(40);
        assertEquals(List.of("bal", "pay Boss 1234"), host.server().received());
        assertTrue(host.shown().contains("[AutoPay] Paid Boss (/pay Boss 1234)"));

        // Logged in as the main: now refuses with one line, and nothing reaches the server.
        host = join(version, "Boss", "1234.56", ", \"enabled\": false");
        host.type("/autopay now");
        host.tick(40);
        assertEquals(List.of(), host.server().received());
        assertEquals(List.of("[AutoPay] You're logged in as Boss (the main), so there's nothing to send."),
                host.shown());
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void aDisconnectDropsTheRunInProgress(String version) throws Exception {
        Main host = join(version, "Alt1", "1234.56", ", \"enabled\": false");
        host.type("/autopay now");
        // Disconnecting right after now, then rejoining with enabled false, leaves nothing sent.
        host.disconnect();
        host.join();
        host.tick(40);
        assertEquals(List.of(), host.server().received());
    }
}
