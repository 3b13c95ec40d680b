/*
 * Types /autopay commands into a started host and checks both the lines shown to the player and
 * the config file saved under the game directory. Each test runs on the 1.21.11 and 26.1 clients;
 * join starts the host as Alt1 holding 1234.56 on the given server, where none makes setup refuse
 * as in single player, and StartTest.read parses the saved file.
 */
package com.mibelix;

import com.google.gson.JsonObject;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 3, 5, 6 and 7: the /autopay commands typed in the started host. */
class CommandsTest {

    private static final String DONE = "[AutoPay] Done. Main account: Boss, server: play.example.org."
            + " It now only runs on this server. Type /autopay now to try it.";

    /**
     * JUnit gives each test its own empty directory, so every host starts with no saved config.
     */
    @TempDir
    Path dir;

    private Main join(String version, String server) throws Exception {
        Main host = Main.start(dir, version, "Alt1", server, new BigDecimal("1234.56"));
        host.join();
        return host;
    }

    private String last(Main host) {
        List<String> shown = host.shown();
        return shown.get(shown.size() - 1);
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void setupSavesTheMainAndTheServerAndStatusShowsThem(String version) throws Exception {
        Main host = join(version, "play.example.org");
        // Switched off first, so a saved enabled of true proves that setup turns it back on.
        host.type("/autopay off");
        host.type("/autopay setup Boss");
        assertEquals(DONE, last(host));
        JsonObject file = StartTest.read(dir);
        assertEquals("Boss", file.get("mainAccount").getAsString());
        assertEquals("[\"play.example.org\"]", file.get("servers").toString());
        assertTrue(file.get("enabled").getAsBoolean());

        host.type("/autopay status");
        // A bare /autopay prints the same two lines as status, hence the two equal slices of the
        // last four lines.
        host.type("/autopay");
        List<String> shown = host.shown();
        List<String> status = List.of("[AutoPay] ON | main: Boss | servers: play.example.org",
                "/autopay setup <main> | now | on | off | reload");
        assertEquals(status, shown.subList(shown.size() - 4, shown.size() - 2));
        assertEquals(status, shown.subList(shown.size() - 2, shown.size()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void setupRefusesABadNameAndSinglePlayer(String version) throws Exception {
        Main host = join(version, "play.example.org");
        // Taken before the refusals, to show that they leave the file untouched.
        String before = Files.readString(dir.resolve("config/mibelix.json"));
        // The stub word type accepts a hyphen, so this refusal comes from setup itself.
        host.type("/autopay setup bad-name");
        assertEquals("[AutoPay] That doesn't look like a player name.", last(host));
        assertEquals(before, Files.readString(dir.resolve("config/mibelix.json")));

        host = join(version, "none");
        host.type("/autopay setup Boss");
        assertEquals("[AutoPay] Join your server first, then run this command there.", last(host));
        assertEquals(before, Files.readString(dir.resolve("config/mibelix.json")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void offAndOnSwitchPayOnJoinAndSaveIt(String version) throws Exception {
        Main host = join(version, "none");
        host.type("/autopay off");
        assertEquals("[AutoPay] Automatic pay on join is now OFF.", last(host));
        // Each switch is saved at once, as rereading the file shows.
        assertFalse(StartTest.read(dir).get("enabled").getAsBoolean());
        host.type("/autopay on");
        assertEquals("[AutoPay] Automatic pay on join is now ON.", last(host));
        assertTrue(StartTest.read(dir).get("enabled").getAsBoolean());
    }

    @ParameterizedTest
    @ValueSource(strings = {"1.21.11", "26.1"})
    void reloadReadsTheFileAgainAndUpgradesAnOlderOne(String version) throws Exception {
        Main host = join(version, "none");
        // Overwritten under the running host as a version 1 file with a join delay of 9.
        Files.writeString(dir.resolve("config/mibelix.json"),
                "{\"configVersion\": 1, \"mainAccount\": \"Boss\", \"enabled\": false, \"joinDelaySeconds\": 9}");
        host.type("/autopay reload");
        assertEquals("[AutoPay] Config reloaded.", last(host));
        host.type("/autopay status");
        // Second to last because the help line follows it; it shows the reloaded OFF and Boss,
        // with servers any.
        assertEquals("[AutoPay] OFF | main: Boss | servers: any", host.shown().get(host.shown().size() - 2));
        JsonObject file = StartTest.read(dir);
        assertEquals(4, file.get("configVersion").getAsInt());
        // Reload also upgrades the file to version 4, which resets the older file's delay of 9 to
        // 1.5.
        assertEquals(1.5, file.get("joinDelaySeconds").getAsDouble());
    }
}
