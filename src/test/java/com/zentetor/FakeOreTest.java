/*
 * Checks the ore cloaking layers: fake ores shown to one player in buried rock, real ores and
 * containers hidden as neighbouring rock, ghosts reverting when the player comes near, when they
 * expire, on quit and on disable, and the obf command switching layers. A ghost is any block in a
 * player's shown map whose material differs from the real block in the world.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class FakeOreTest extends ServerTest {

    /** Spots where the player's client shows something other than the world. */
    private List<List<Integer>> ghosts(Player p) {
        // Only spots the client has been sent are compared, so a player who was shown nothing has
        // no ghosts.
        return p.shown.entrySet().stream()
                .filter(e -> e.getValue() != world.getBlockAt(e.getKey().get(0), e.getKey().get(1), e.getKey().get(2)).getType())
                .map(Map.Entry::getKey).toList();
    }

    private Material real(List<Integer> at) { return world.getBlockAt(at.get(0), at.get(1), at.get(2)).getType(); }

    @Test
    void scattersFakeOresIntoBuriedRockForThatPlayerAlone() {
        Player deep = server.join("Deep", new Location(world, 0.5, 10, 0.5));
        Player other = server.join("Other", new Location(world, 100.5, 65, 0.5));
        // Deep stands at y 10 inside rock; Other is 100 blocks away at the surface and is the
        // player who must still see real blocks.
        server.ticks(8);
        List<List<Integer>> gs = ghosts(deep);
        assertTrue(gs.size() > 20, gs.size() + " ghosts");
        for (List<Integer> g : gs) {
            Material fake = deep.seen(g.get(0), g.get(1), g.get(2));
            assertTrue(fake.name().endsWith("_ORE"));
            // Deepslate variants must appear exactly below y 4, and plain ores at y 4 and above.
            assertEquals(g.get(1) < 4, fake.name().startsWith("DEEPSLATE_"), g + " " + fake);
            assertTrue(real(g) == Material.STONE || real(g) == Material.DEEPSLATE);
            assertTrue(g.get(1) <= 8 && g.get(1) >= -30);
            assertEquals(real(g), other.seen(g.get(0), g.get(1), g.get(2)));
        }
        assertTrue(gs.stream().anyMatch(g -> g.get(1) < 0));
    }

    @Test
    void hidesBuriedRealOresAndContainersAsTheRockBeside() {
        // The ore at -20 is walled in by rock and the chest beside it touches deepslate; the ore
        // at -18 has air above it, so it is exposed and shown as it really is.
        world.set(-20, 30, -40, Material.DIAMOND_ORE);
        world.set(-21, 30, -40, Material.CHEST);
        world.set(-22, 30, -40, Material.DEEPSLATE);
        world.set(-18, 30, -40, Material.DIAMOND_ORE);
        world.set(-18, 31, -40, Material.AIR);
        Player p = server.join("Miner");
        server.ticks(4);
        assertEquals(Material.STONE, p.seen(-20, 30, -40));
        assertEquals(Material.DEEPSLATE, p.seen(-21, 30, -40));
        assertEquals(Material.DIAMOND_ORE, p.seen(-18, 30, -40));
    }

    @Test
    void ghostsRevertWhenNearExpiredOnQuitAndOnDisable() {
        // A one-second lifetime lets ghosts expire within the test; the field is static, so it is
        // put back to 45000 at the end.
        ACConfig.FAKE_ORE_TTL_MS = 1000;
        Player p = server.join("Digger");
        Player q = server.join("Quitter", new Location(world, 200.5, 65, 0.5));
        Player r = server.join("Stayer", new Location(world, -200.5, 65, 0.5));
        server.ticks(4);
        List<Integer> g = ghosts(p).get(0);
        // Standing three blocks above a ghost shows its real block after one tick.
        p.move(g.get(0) + 0.5, g.get(1) + 3, g.get(2) + 0.5, 0, 0, true);
        server.tick();
        assertEquals(real(g), p.seen(g.get(0), g.get(1), g.get(2)));

        assertEquals("cloaking fakeores → off", console("mac obf fakeores off"));
        assertTrue(console("mac").contains("cloaking: fakeores=off hide=on"));
        // Turning the layer off leaves existing ghosts in place; they are gone 25 ticks later.
        assertFalse(ghosts(p).isEmpty());
        server.ticks(25);
        assertTrue(ghosts(p).isEmpty());

        console("mac obf fakeores on");
        server.ticks(4);
        assertFalse(ghosts(q).isEmpty());
        // Quitting reverts only the leaving player's ghosts; Stayer keeps its own until the server
        // stops.
        q.quit();
        assertTrue(ghosts(q).isEmpty());
        assertFalse(ghosts(r).isEmpty());
        stopServer();
        assertTrue(ghosts(r).isEmpty());
        ACConfig.FAKE_ORE_TTL_MS = 45000;
    }

    @Test
    void obfCommandTurnsHidingOffAndRefusesOtherLayers() {
        world.set(-20, 30, -40, Material.DIAMOND_ORE);
        assertEquals("cloaking hide → off", console("mac obf hide off"));
        // Only fakeores and hide are accepted as layer names.
        assertEquals("use: fakeores | hide", console("mac obf decoys on"));
        Player p = server.join("Viewer");
        server.ticks(4);
        // With hiding off, the buried ore is shown as it is, while fake ores still appear.
        assertEquals(Material.DIAMOND_ORE, p.seen(-20, 30, -40));
        assertFalse(ghosts(p).isEmpty());
        console("mac obf hide on");
    }
}
