/*
 * Checks the lag monitor: entity spikes between scans alert ops and the log, the lag report lists
 * the hotspots, surplus ground items are cleared by command or on each scan, and a low-TPS alert
 * names the busiest chunk. Chunks are named by their centre block, so items at 5,5 show as 8,8 and
 * hoppers at 32 to 39 as 40,40.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LagTest extends ServerTest {
    static {
        // The static block runs before any test in the class, so every server here scans every 2
        // seconds.
        ACConfig.LAG_SCAN_SECONDS = 2;
    }

    private void drop(int n, double x, double z) {
        for (int i = 0; i < n; i++) world.add(new Item(new Location(world, x, 65, z)));
    }

    @Test
    void spikeAlertsStaffAndLagListsTheHotspots() {
        Player mod = server.join("Mod", new Location(world, 20.5, 65, 8.5));
        mod.op = true;
        // Forty hoppers in an 8 by 5 patch, all inside one chunk.
        for (int x = 0; x < 8; x++) for (int z = 0; z < 5; z++) world.set(32 + x, 64, 32 + z, Material.HOPPER);
        drop(10, 5, 5);
        server.ticks(100);
        // There are 10 items first and 260 more after a scan, so the spike is +260 on a total of
        // 270.
        drop(260, 5, 5);
        server.ticks(40);
        String alert = "Entity spike +260 in one scan at world 8,8 (270 total, near Mod (12m))";
        assertTrue(said(mod).stream().anyMatch(m -> m.contains(alert)), String.join("\n", said(mod)));
        assertTrue(logged("[Mythical AC] Entity spike +260 at world 8,8 (270 total, near Mod (12m))"));

        String report = console("mac lag");
        // Mod at 20.5,8.5 is 12.5 blocks from 8,8 and about 37 blocks from 40,40, which show as
        // 12m and 37m.
        assertTrue(report.contains("Top entity chunks:\n • world 8,8 — 270 ent (270 items, 0 mobs) near Mod (12m)"), report);
        assertTrue(report.contains("Top item chunks:\n • world 8,8 — 270 items near Mod (12m)"), report);
        assertTrue(report.contains("Top hopper chunks:\n • world 40,40 — 40 hoppers near Mod (37m)"), report);
        assertTrue(report.contains("entities 271"), report);
    }

    @Test
    void clearRemovesTheOldestSurplusAndAutolimitDoesItOnScans() {
        drop(20, 5, 5);
        server.tick();
        drop(300, 5, 5);
        server.ticks(100);
        // Index 0 of the entity list is taken as the first item dropped.
        Item oldest = (Item) world.getEntities().get(0);
        // The 320 items in one chunk lose their 20 oldest, which leaves 300.
        assertEquals("cleared 20 surplus ground items from item hotspots.", console("mac lag clear"));
        assertEquals(300, world.getEntityCount());
        assertTrue(!world.getEntities().contains(oldest));

        assertEquals("auto-clear surplus items → off", console("mac lag autolimit"));
        assertEquals("auto-clear surplus items → ON", console("mac lag autolimit on"));
        drop(15, 5, 5);
        // With auto-clear on, the next scan removes the 15 new surplus items.
        server.ticks(40);
        assertEquals(300, world.getEntityCount());
        assertTrue(logged("auto-cleared 15 surplus ground items."));
        console("mac lag autolimit off");
    }

    @Test
    void slowTicksSendTheLowTpsAlertNamingTheWorstChunk() {
        Player mod = server.join("Mod", new Location(world, -20.5, 65, -20.5));
        mod.op = true;
        drop(60, -10, -10);
        server.schedule(ZenteTor.get(), () -> {
            // After tick 100, every tick sleeps 150 ms, which pulls the TPS average below 16.
            try { Thread.sleep(Bukkit.getServer().currentTick > 100 ? 150 : 0); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }, 1, 1);
        server.ticks(140);
        assertTrue(Bukkit.getTPS()[0] < 16);
        assertTrue(logged("— worst: world -8,-8 (60 entities, near Mod (17m))"), String.join("\n", server.console));
        assertTrue(said(mod).stream().anyMatch(m -> m.startsWith("[Mythical AC] Low TPS")));
    }
}
