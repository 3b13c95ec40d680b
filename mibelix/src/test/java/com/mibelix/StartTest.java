/*
 * Starts the host for each client version and checks that the matching client class registered the
 * end-tick listener and that the config file is created or upgraded to version 4. Older files
 * written by hand show which fields an upgrade keeps and which it resets, and a malformed file
 * shows that loading leaves it as it is. read parses the saved file and is shared with
 * CommandsTest.
 */
package com.mibelix;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: the host loads the mod through fabric.mod.json, and the config file is written and upgraded. */
class StartTest {

    @TempDir
    Path dir;

    @ParameterizedTest
    @CsvSource({"1.21.11, com.mibelix.MibeLixClient$$", "26.1, com.mibelix.MibeLixClient26$$"})
    void startPicksTheClientForTheVersionAndWritesTheConfig(String version, String client) throws Exception {
        // An empty directory has no config, so start writes the defaults.
        Main host = Main.start(dir, version, "Alt1", "none", new BigDecimal("1234.56"));
        host.join();
        host.type("/autopay status");

        // The class behind the first end-tick listener shows which client version was started.
        assertTrue(ClientTickEvents.END_CLIENT_TICK.listeners().get(0).getClass().getName().startsWith(client));
        assertEquals(List.of("[AutoPay] ON | main: MainAccount | servers: any",
                "/autopay setup <main> | now | on | off | reload"), host.shown());
        JsonObject file = read(dir);
        assertEquals(4, file.get("configVersion").getAsInt());
        assertEquals(1.5, file.get("joinDelaySeconds").getAsDouble());
        assertFalse(file.get("confirmTwice").getAsBoolean());
        assertTrue(file.get("wholeNumbersOnly").getAsBoolean());
    }

    @ParameterizedTest
    @CsvSource({"1.21.11, 3, 1.5", "26.1, 3, 1.5", "1.21.11, 4, 7.0", "26.1, 4, 7.0"})
    void aFileFromVersionTwoOnKeepsItsFlagsAndOnlyAnOlderOneGetsTheJoinDelay(String version, int fileVersion,
                                                                             double joinDelay) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/mibelix.json"), "{\"configVersion\": " + fileVersion
                + ", \"confirmTwice\": true, \"wholeNumbersOnly\": false, \"joinDelaySeconds\": 7}");
        // start alone loads and rewrites the file; no join is needed.
        Main.start(dir, version, "Alt1", "none", BigDecimal.ONE);

        JsonObject file = read(dir);
        assertEquals(4, file.get("configVersion").getAsInt());
        assertEquals(joinDelay, file.get("joinDelaySeconds").getAsDouble());
        assertTrue(file.get("confirmTwice").getAsBoolean());
        assertFalse(file.get("wholeNumbersOnly").getAsBoolean());
    }

    @ParameterizedTest
    @CsvSource({"1.21.11", "26.1"})
    void aFileThatCannotBeReadIsLeftAsItIs(String version) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The trailing comma makes the loader fail on this file.
        String broken = "{\"mainAccount\": \"Boss\", \"servers\": [\"play.example.org\"],}";
        Files.writeString(dir.resolve("config/mibelix.json"), broken);
        Main.start(dir, version, "Alt1", "none", BigDecimal.ONE);
        // Left exactly as written instead of being overwritten with defaults.
        assertEquals(broken, Files.readString(dir.resolve("config/mibelix.json")));
    }

    static JsonObject read(Path gameDir) throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/mibelix.json"))).getAsJsonObject();
    }
}
