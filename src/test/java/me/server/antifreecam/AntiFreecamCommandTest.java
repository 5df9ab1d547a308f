/*
 * Drives the antifreecam console command through TestServer and checks its replies, kicks and
 * saved files. Most tests share the one in-JVM server, with its players, output lines and logs, so
 * each test uses player names of its own. Tests that need an empty state, their own config or a
 * restart start a server process in a folder of their own. A player joined with a mod key shows
 * that mod when probed, and join-silent gives a client that never answers probes.
 */
package me.server.antifreecam;

import static me.server.antifreecam.AntiFreecamMod.MOD_CHECKS;
import static me.server.antifreecam.AntiFreecamModTest.LAST_KEY;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AntiFreecamCommandTest {
    static TestServer run;

    @BeforeAll
    static void start() throws Exception {
        run = TestServer.shared();
    }

    @Test
    void onlyOpsAndTheConsoleHaveTheCommand() throws Exception {
        // Pat is not an op, so the command's requirement hides it and the dispatcher calls it
        // unknown, while op Oz and the console both get the status.
        run.send("join Pat", "op Oz", "join Oz", "as Pat antifreecam status", "as Oz antifreecam status", "antifreecam status");

        assertTrue(run.await("[to Pat]").contains("Unknown or incomplete command"));
        run.await("[to Oz] [AntiFreecam] Status:");
        run.await("[to console] [AntiFreecam] Status:");
    }

    @Test
    void checkProbesAtOnceButNotTwice() throws Exception {
        // Cy never answers, so the probe from the first check is still pending when the second
        // check for Cy arrives.
        run.send("join Cal " + MOD_CHECKS.get(0)[1], "antifreecam check Cal",
                "join-silent Cy", "antifreecam check Cy", "antifreecam check Cy");
        run.flush();

        // flush returns long before the shared server's 10-tick delay, so a kick seen here can
        // only come from the check command.
        assertEquals(1, run.count("[kicked Cal] "), "kicked before checkDelayTicks");
        run.await("[to console] [AntiFreecam] Cy is already being checked.");
    }

    @Test
    void statusShowsChecksAndSettings() throws Exception {
        try (TestServer server = TestServer.process(TestServer.folder("status", null))) {
            server.send("join-silent Sam", "join Sue");
            server.await("Sue joined the game");
            Thread.sleep(300); // the scheduled count is taken at the end of a tick
            server.send("antifreecam check Sam", "antifreecam status");

            // With the default 100-tick delay, both joined players were still scheduled when the
            // count was taken, and the check on Sam gives the one pending probe; 2 is the default
            // maxCheckRetries.
            assertTrue(server.await("Status:").endsWith("Pending checks: 1 | Scheduled checks: 2 | Mod checks configured: "
                    + MOD_CHECKS.size() + " | Max retries: 2"));
        }
    }

    @Test
    void exemptWorksOnlineAndOfflineAndSurvivesARestart() throws Exception {
        // A 10-tick delay instead of the default 100 makes the restarted server probe Ctl soon
        // enough for the final await.
        Path dir = TestServer.folder("exempt", "{\"checkDelayTicks\": 10}");
        try (TestServer server = TestServer.process(dir)) {
            server.send("join Ann", "join Ben", "leave Ben",
                    "antifreecam exempt Ann", "antifreecam exempt Ben", "antifreecam exempt Nobody");
            server.await("[AntiFreecam] Ann is now exempt");
            server.await("[AntiFreecam] Ben (offline) is now exempt");
            server.await("[AntiFreecam] Player 'Nobody' not found.");
        }
        Path file = dir.resolve("config/antifreecam-exemptions.json");
        // The file holds exactly the two exempted players; the failed exemption of Nobody adds
        // nothing.
        assertEquals(2, JsonParser.parseString(Files.readString(file)).getAsJsonArray().size());

        try (TestServer server = TestServer.process(dir)) {
            // Ctl joins after Ann, so by the time Ctl has seen the last key, Ann's probes would
            // have run too; no lines for Ann means the exemption was read back from the file.
            server.send("join Ann " + MOD_CHECKS.get(0)[1], "join Ctl");
            server.await("[client Ctl] sign editor on " + LAST_KEY);
            assertEquals(0, server.count("[client Ann]"));
        }
    }

    @Test
    void playerExemptedBeforeTheFirstProbeIsNeverProbed() throws Exception {
        // Ned is exempted within the check delay, and Ted, joined after him, serves as the clock
        // that shows Ned's probes would have run by then.
        run.send("join Ned " + MOD_CHECKS.get(0)[1], "antifreecam exempt Ned", "join Ted");
        run.await("[client Ted] sign editor on " + LAST_KEY);
        run.flush();

        assertEquals(0, run.count("[client Ned]"));
        // Ned is still online despite having a mod key, so no kick happened and no detection was
        // logged.
        assertNotNull(run.player("Ned"));
        assertFalse(AntiFreecamModTest.logged("Ned", MOD_CHECKS.get(0)[0]));
    }

    @Test
    void unexemptRemovesAndSavesOrSaysNotExempt() throws Exception {
        run.send("join Una", "antifreecam exempt Una", "antifreecam unexempt Una");
        run.await("[to console] [AntiFreecam] Una is no longer exempt.");
        assertFalse(Files.readString(Path.of("config/antifreecam-exemptions.json")).contains(run.player("Una").getUUID().toString()));

        // A second unexempt has nothing to remove and gets a reply instead.
        run.send("antifreecam unexempt Una");
        run.await("[to console] [AntiFreecam] Una was not exempt.");
    }

    @Test
    void exemptlistNamesOnlineAndOfflinePlayers() throws Exception {
        try (TestServer server = TestServer.process(TestServer.folder("exemptlist", null))) {
            server.send("antifreecam exemptlist");
            // The empty folder ensures the list starts empty, with nothing carried over from the
            // shared server's file.
            server.await("[AntiFreecam] No players are currently exempt.");
            server.send("join Ona", "join Off", "leave Off", "antifreecam exempt Ona", "antifreecam exempt Off", "antifreecam exemptlist");

            String reply = server.await("Exempted players:");
            // Only offline players carry the (offline) mark, so Ona, who is online, must appear
            // without it.
            assertTrue(reply.contains("- Off (offline)") && reply.contains("- Ona") && !reply.contains("Ona (offline)"), reply);
        }
    }

    @Test
    void historyShowsThatPlayersLastTenDetections() throws Exception {
        Path dir = TestServer.folder("history", null);
        try (TestServer server = TestServer.process(dir)) {
            server.send("antifreecam history Bob");
            server.await("[AntiFreecam] No detection log found.");
            // Bobby also begins with Bob, so history must match the whole name and not a prefix.
            StringBuilder log = new StringBuilder("[2026-01-01 00:00:00] DETECTED: Bobby (x) had Other\n");
            // Twelve entries for Bob, Mod01 to Mod12, are more than the ten that are shown.
            for (int i = 1; i <= 12; i++) log.append(String.format("[2026-01-01 00:00:00] DETECTED: Bob (x) had Mod%02d%n", i));
            Files.createDirectories(dir.resolve("logs"));
            Files.writeString(dir.resolve("logs/antifreecam-detections.log"), log);
            server.send("antifreecam history Bob");

            String reply = server.await("History for Bob:");
            // Splitting on "had Mod" gives one more piece than there are matches: 10 entries give
            // 11 pieces. With the two oldest dropped, Mod03 through Mod12 remain.
            assertEquals(10, reply.split("had Mod", -1).length - 1, reply);
            assertTrue(reply.contains("Mod03") && reply.contains("Mod12") && !reply.contains("Bobby"), reply);
        }
    }

    @Test
    void modsListsEveryCheckNumberedWithItsKey() throws Exception {
        run.send("antifreecam mods");
        String reply = run.await("[to console] [AntiFreecam] Detected mods list:");
        for (int i = 0; i < MOD_CHECKS.size(); i++) {
            // Checks are numbered from 1 in list order, each with its key in brackets, e.g. "1.
            // name (key)" for the first.
            assertTrue(reply.contains((i + 1) + ". " + MOD_CHECKS.get(i)[0] + " (" + MOD_CHECKS.get(i)[1] + ")"), reply);
        }
    }
}
