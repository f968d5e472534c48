/*
 * Checks the packet prediction engine in three states: off with a warning when ProtocolLib is
 * absent, observe mode that logs and tells ops without adding violation levels, and enforce mode
 * that adds them.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PredictionTest extends ServerTest {

    /** Restarts with the prediction engine on, with or without ProtocolLib. */
    private void restart(boolean protocolLib, boolean enforce) throws Exception {
        // The server from setup is stopped first and a new one is built on the same folder; the
        // config fields are set before the plugin loads.
        stopServer();
        ACConfig.PREDICTION_ENABLED = true;
        ACConfig.PREDICTION_ENFORCE = enforce;
        server = new Server(dir);
        world = server.createWorld("world");
        // Loading the ProtocolLib descriptor first makes it present when the plugin loads.
        if (protocolLib) server.load("protocollib/plugin.yml");
        server.load("plugin.yml");
        // With the Speed check off, only the engine reports the fast moves.
        console("mac check speed off");
    }

    @Test
    void withoutProtocolLibTheEngineWarnsAndStaysOff() throws Exception {
        restart(false, false);
        assertTrue(logged("ProtocolLib not installed — packet prediction engine OFF"));
        Player p = joined("Plain");
        walk(p, 0.6, 0, 0, true, 20);
        assertFalse(logged("[observe]"));
    }

    @Test
    void observeModeSendsNoticesWithoutViolationLevels() throws Exception {
        restart(true, false);
        assertTrue(logged("Packet prediction engine ACTIVE — mode=OBSERVE (no punishment)."));
        Player mod = server.join("Mod");
        mod.op = true;
        Player p = joined("Glider");
        walk(p, 0.6, 0, 0, true, 9);
        // The logged line carries the engine's name for the check and the measured h, with no vl.
        assertTrue(logged("[Mythical AC][observe] Glider -> MotionH h=0.60 > max "));
        walk(p, 0, 0.4, 0, false, 8);
        assertTrue(logged("[Mythical AC][observe] Glider -> MotionV dy=0.40 > gravity 0.31 (airborne)"));
        assertTrue(said(mod).stream().anyMatch(m -> m.contains("Glider » MotionV [observe] dy=0.40")));
        assertEquals("Glider — flags 0 kicks 0 vl: clean", console("mac info Glider"));
    }

    @Test
    void enforceModeAddsViolationLevels() throws Exception {
        restart(true, true);
        Player p = joined("Sprinter");
        walk(p, 0.6, 0, 0, true, 9);
        // In enforce mode, nine moves at 0.6 leave MotionH at 3 in the player's info.
        assertTrue(console("mac info Sprinter").contains("MotionH=3"));
        assertFalse(logged("[observe]"));
    }
}
