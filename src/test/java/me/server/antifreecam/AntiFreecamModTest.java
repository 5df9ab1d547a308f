/*
 * Tests the probing cycle on the shared in-JVM server. A client is probed after the join delay
 * with each mod key in turn, and is kicked and logged when a key shows a mod. A client that never
 * answers is retried and then timeout-checked. A player who is done or gone must hold no state in
 * the per-player maps that checkMaps lists. logged reads the detection log that the shared server
 * writes into the working folder.
 */
package me.server.antifreecam;

import static me.server.antifreecam.AntiFreecamMod.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AntiFreecamModTest {
    /**
     * Probes follow MOD_CHECKS in order, so the last key reaching a client marks the end of its
     * key round.
     */
    static final String LAST_KEY = MOD_CHECKS.get(MOD_CHECKS.size() - 1)[1];
    static TestServer run;

    @BeforeAll
    static void start() throws Exception {
        run = TestServer.shared();
    }

    static Stream<Map<UUID, ?>> checkMaps() {
        return Stream.of(SCHEDULED_CHECKS, CHECK_INDEX, PENDING_CHECKS, RETRY_COUNT, TIMEOUT_TICKS,
                IN_TIMEOUT_CHECK, TIMEOUT_FAILURES, TIMEOUT_CHECK_IDX);
    }

    static boolean logged(String name, String mod) throws Exception {
        Path log = Path.of("logs/antifreecam-detections.log");
        // A line matches only the exact name followed by " (" and ending in " had <mod>", so a
        // name such as Bob does not match Bobby.
        return Files.exists(log) && Files.readString(log).lines()
                .anyMatch(line -> line.contains("DETECTED: " + name + " (") && line.endsWith(" had " + mod));
    }

    @Test
    void cleanClientIsProbedWithEachKeyInTurnAndKeepsNoState() throws Exception {
        run.send("join Amy");
        run.flush();
        // flush returns well within the shared server's 10-tick delay, so no probe may have been
        // sent yet.
        assertEquals(0, run.count("[client Amy]"), "probed before checkDelayTicks");
        run.await("[client Amy] sign editor on " + LAST_KEY);
        run.flush();

        // A clean client shows the fallback sentinel once for each key, in MOD_CHECKS order, with
        // no retries.
        assertEquals(MOD_CHECKS.stream().map(c -> "[client Amy] sign editor on " + c[1] + " shows \"" + FALLBACK_SENTINEL + "\"").toList(),
                run.lines.stream().filter(line -> line.startsWith("[client Amy]")).toList());
        UUID id = run.player("Amy").getUUID();
        assertTrue(checkMaps().noneMatch(map -> map.containsKey(id)));
    }

    @Test
    void clientWithAModKeyIsKickedLoggedAndOpsAreTold() throws Exception {
        String[] mod = MOD_CHECKS.get(1);
        run.send("op Opal", "join Opal", "join Kim " + mod[1]);

        assertTrue(run.await("[kicked Kim]").endsWith(mod[0]));
        run.await("[to Opal] [AntiFreecam] Kim was kicked for having " + mod[0]);
        assertTrue(logged("Kim", mod[0]));
    }

    @Test
    void silentClientIsRetriedThenTimeoutCheckedAndKicked() throws Exception {
        run.send("join-silent Sid");

        assertTrue(run.await("[kicked Sid]").endsWith(TIMEOUT_MOD_NAME));
        for (String[] check : MOD_CHECKS) {
            // Each key goes out once plus maxCheckRetries more times; the shared server keeps the
            // default of 2, so three times per key.
            assertEquals(config().maxCheckRetries + 1, run.count("[client Sid] sign editor on " + check[1] + " "));
        }
        assertEquals(TIMEOUT_CHECK_COUNT, run.count("[client Sid] sign editor on key.attack "));
        assertTrue(logged("Sid", TIMEOUT_MOD_NAME));
    }

    @Test
    void leavingClearsEveryCheckMapButExempted() throws Exception {
        run.send("join-silent Lou");
        boolean[] heldEverywhere = new boolean[1];
        UUID id = run.onServer(() -> {
            ServerPlayer lou = run.player("Lou");
            // On the server thread Lou is put into every check map and into EXEMPTED within one
            // task, so the queued leave must clear the maps while EXEMPTED keeps the UUID.
            startTimeoutChecks(lou, run.server);
            EXEMPTED.add(lou.getUUID());
            heldEverywhere[0] = checkMaps().allMatch(map -> map.containsKey(lou.getUUID()));
            run.server.console("leave Lou"); // queued in this tick, so no deadline passes first
            return lou.getUUID();
        });
        assertTrue(heldEverywhere[0]);
        run.flush();

        assertTrue(checkMaps().noneMatch(map -> map.containsKey(id)));
        // Removing the UUID also leaves the shared exempt set clean for the other tests on this
        // server.
        assertTrue(EXEMPTED.remove(id));
    }

    @Test
    void answeredTimeoutCheckEndsTheTimeoutPhase() throws Exception {
        run.send("join Tia");
        run.await("[client Tia] sign editor on " + LAST_KEY);
        run.onServer(() -> {
            // Tia is a clean client that answers, so the timeout checks should end the phase with
            // no kick and no detection log.
            startTimeoutChecks(run.player("Tia"), run.server);
            return null;
        });
        run.flush();

        ServerPlayer tia = run.player("Tia");
        assertNotNull(tia, "the player was kicked");
        assertTrue(checkMaps().noneMatch(map -> map.containsKey(tia.getUUID())));
        assertFalse(logged("Tia", MOD_CHECKS.get(0)[0]));
    }
}
