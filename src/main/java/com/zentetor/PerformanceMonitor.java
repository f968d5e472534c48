/*
 * Runs a repeating scan on the server scheduler that counts entities, ground items and non-player
 * mobs per chunk in every world. It raises staff alerts on per-chunk entity jumps and on low TPS,
 * and publishes the ten busiest chunks for the /mac lag report. Hopper counts come from a budgeted
 * pass over a rotating slice of loaded chunks, and each result is cached until it is re-scanned or
 * ages out. The scan task, report and clearNow share static maps and two volatile top-ten lists;
 * scan writes them and the other two read them. When auto-limit is on, chunks over the item cap
 * lose their oldest items at the end of each scan.
 */
package com.zentetor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically finds where the server is lagging: entity hotspots per chunk
 * (counters), runaway ground items, and hopper hotspots (on a rotating chunk
 * subset with sticky caching — never scans every chunk every cycle). Broadcasts
 * a staff alert when chunks spike or TPS drops. Results are also available on
 * demand from /mac lag.
 *
 * Auto-clear (items only — mobs/hoppers are alert-only, never auto-removed):
 * when a chunk holds more than MAX_ITEMS_PER_CHUNK ground items, the oldest
 * surplus is removed.
 */
public final class PerformanceMonitor {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PerformanceMonitor() {}

    /** A lag hotspot, with a ready-to-copy location. */
    public static final class Spot {
        /**
         * Holds chunk coordinates, not block coordinates. The world is kept by name and looked up
         * again with Bukkit.getWorld when needed.
         */
        public final String world; public final int cx, cz;
        /**
         * scan fills entities, items and mobs, while scanHoppers fills only hoppers, so a Spot
         * from one source leaves the other counters at zero.
         */
        public int entities, items, mobs, hoppers;
        Spot(String world, int cx, int cz) { this.world = world; this.cx = cx; this.cz = cz; }
        /** Nearest player to that chunk right now. */
        String near() { return PerformanceMonitor.nearestPlayer(world, cx, cz); }
        /** Ready-to-teleport coords: the middle of the chunk. */
        String coords() { return world + " " + (cx * 16 + 8) + "," + (cz * 16 + 8); }
    }

    // previous-scan entity counts
    private static final Map<String, Integer> prevEntity = new HashMap<>();

    // hopper scan cache (rotating subset)
    private static final Map<String, Spot> hopperSpots = new HashMap<>();
    /**
     * Records when each hopperSpots key was last confirmed at or above HOPPER_WATCH. It shares its
     * keys with hopperSpots and drives their three-minute expiry.
     */
    private static final Map<String, Long> hopperSeen = new HashMap<>();
    /**
     * Index into the combined loaded-chunk list where the next hopper pass starts.
     */
    private static int hopperCursor = 0;

    /**
     * Each scan replaces the whole list, and report and clearNow read it. volatile makes the new
     * list reference visible to those readers.
     */
    private static volatile List<Spot> topEntities = new ArrayList<>();
    /**
     * Built from the same chunks as topEntities but re-sorted by item count, so only chunks that
     * reached ENTITY_WATCH can appear.
     */
    private static volatile List<Spot> topItems = new ArrayList<>();

    /**
     * Time of the last alert sent for each key: a chunk key for spikes, or "__tps__" for low TPS.
     */
    private static final Map<String, Long> alertCooldown = new HashMap<>();

    public static void start(ZenteTor plugin) {
        // When the monitor is disabled no task is scheduled, so the top lists stay empty and the
        // report shows none.
        if (!ACConfig.LAG_MONITOR_ENABLED) return;
        // Clamps the scan interval to at least 2 seconds and converts it to ticks at 20 per
        // second. A setting of 1 or 0 gives 40 ticks, and 5 gives 100.
        long period = Math.max(2, ACConfig.LAG_SCAN_SECONDS) * 20L;
        new BukkitRunnable() {
            @Override public void run() {
                // Any Throwable from a scan is logged as a warning and swallowed, so it never
                // escapes the task's run method.
                try { scan(); } catch (Throwable t) {
                    plugin.getLogger().warning("[Mythical AC] lag scan error: " + t);
                }
            }
        }.runTaskTimer(plugin, 100L, period);
        plugin.getLogger().info("[Mythical AC] performance monitor active (every "
                + ACConfig.LAG_SCAN_SECONDS + "s).");
    }

    /**
     * Builds the string chunk key "world:cx:cz". For example, world, -3 and 5 give "world:-3:5",
     * and unkey parses it back.
     */
    private static String key(String world, int cx, int cz) { return world + ":" + cx + ":" + cz; }

    private static void scan() {
        // One timestamp serves the whole scan, for every cooldown check and hopper timestamp in
        // this cycle.
        final long now = System.currentTimeMillis();
        List<Spot> entityList = new ArrayList<>();
        List<Spot> overItemLimit = new ArrayList<>();
        for (World w : Bukkit.getWorlds()) {
            // Groups this world's entities by a packed chunk long; the map is rebuilt on each
            // scan.
            Map<Long, Spot> byChunk = new HashMap<>();
            for (Entity e : w.getEntities()) {
                Chunk ch = e.getChunk();
                // Packs chunk x into the high 32 bits and z into the low 32 bits. The mask stops a
                // negative z from sign-extending over x: z = -1 becomes 0xFFFFFFFF instead of
                // setting all 64 bits.
                long k = ((long) ch.getX() << 32) ^ ((long) ch.getZ() & 0xFFFFFFFFL);
                Spot s = byChunk.computeIfAbsent(k, kk -> new Spot(w.getName(), ch.getX(), ch.getZ()));
                s.entities++;
                // Every entity, players included, counts toward entities, but players are left out
                // of mobs.
                if (e instanceof Item) s.items++;
                else if (e instanceof LivingEntity && !(e instanceof Player)) s.mobs++;
            }
            for (Spot s : byChunk.values()) {
                String ck = key(s.world, s.cx, s.cz);
                Integer prev = prevEntity.get(ck);
                // A chunk seen for the first time has no previous count and never alerts, and a
                // drop never alerts either. With ENTITY_SPIKE_DELTA at 50, going from 20 to 75
                // entities (+55) alerts.
                if (prev != null && (s.entities - prev) >= ACConfig.ENTITY_SPIKE_DELTA)
                    alertSpike(s, s.entities - prev, now);
                // The count is stored whether or not an alert fired, so each comparison is only
                // against the previous scan.
                prevEntity.put(ck, s.entities);
                if (s.entities >= ACConfig.ENTITY_WATCH) entityList.add(s);
                // per-chunk item cap: only ever trims the item excess
                if (ACConfig.AUTOLIMIT_ITEMS && s.items > ACConfig.MAX_ITEMS_PER_CHUNK) overItemLimit.add(s);
            }
            // forget history for chunks without entities this scan (bounded map)
            prevEntity.keySet().removeIf(k -> k.startsWith(w.getName() + ":")
                    && !byChunk.containsKey(unkey(k)));
        }

        // hoppers: scan a rotating capped subset of loaded chunks
        scanHoppers(now);

        // Both rankings are descending. entityList is sorted by entity count, and a separate copy
        // is sorted by item count, so the two sorts do not disturb each other.
        entityList.sort((x, y) -> Integer.compare(y.entities, x.entities));
        List<Spot> items = new ArrayList<>(entityList);
        items.sort((x, y) -> Integer.compare(y.items, x.items));
        // Each top list is a view of at most the first ten entries of a list built fresh in this
        // scan; no later scan modifies that list.
        topEntities = entityList.subList(0, Math.min(10, entityList.size()));
        topItems = items.subList(0, Math.min(10, items.size()));

        // low-TPS alert — names the single worst chunk so it's actionable
        double tps = Bukkit.getTPS()[0];
        // Uses the first, shortest-window average from getTPS. The alert has a single 60-second
        // cooldown under the key "__tps__".
        if (tps < ACConfig.TPS_ALERT && cooldownOk("__tps__", now, 60_000)) {
            // The worst chunk is the head of topEntities, so when no chunk reached ENTITY_WATCH
            // the message reports no single hotspot.
            Spot worst = topEntities.isEmpty() ? null : topEntities.get(0);
            String where = worst == null ? "no single hotspot"
                    : worst.coords() + " (" + worst.entities + " entities, near " + worst.near() + ")";
            broadcast("§8[§cMythical AC§8] §eLow TPS §f" + String.format("%.1f", tps)
                    + " §7— worst chunk: §f" + where);
            ZenteTor.get().getLogger()
                    .warning("[Mythical AC] Low TPS " + String.format("%.1f", tps) + " — worst: " + where);
        }

        // Item trimming runs after the alerts, so the alert counts describe the chunk before any
        // items were removed.
        if (!overItemLimit.isEmpty()) autoClearItems(overItemLimit);
    }

    /**
     * Reads only the last two colon-separated fields, so a world name that itself contains colons
     * still parses. For example, "my:world:-3:5" gives cx -3 and cz 5, packed the same way as in
     * scan.
     */
    private static long unkey(String k) {
        int lastColon = k.lastIndexOf(':');
        int prevColon = k.lastIndexOf(':', lastColon - 1);
        int cx = Integer.parseInt(k.substring(prevColon + 1, lastColon));
        int cz = Integer.parseInt(k.substring(lastColon + 1));
        return ((long) cx << 32) ^ ((long) cz & 0xFFFFFFFFL);
    }

    private static void scanHoppers(long now) {
        // pick up to HOPPER_SCAN_BUDGET loaded chunks in rotation
        List<Chunk> all = new ArrayList<>();
        // The list of loaded chunks across all worlds is rebuilt on each pass.
        for (World w : Bukkit.getWorlds())
            Collections.addAll(all, w.getLoadedChunks());
        int n = all.size();
        // With nothing loaded there is nothing to scan, and returning here also avoids a modulo by
        // zero below.
        if (n == 0) return;
        int budget = Math.min(ACConfig.HOPPER_SCAN_BUDGET, n);
        for (int i = 0; i < budget; i++) {
            // Wraps around the list. With 250 chunks, a budget of 100 and the cursor at 200, the
            // pass visits 200 to 249, then 0 to 49, and the cursor moves to 50.
            Chunk c = all.get((hopperCursor + i) % n);
            int hoppers = 0;
            for (BlockState bs : c.getTileEntities(false))
                if (bs instanceof Hopper) hoppers++;
            String ck = key(c.getWorld().getName(), c.getX(), c.getZ());
            // A chunk at or above HOPPER_WATCH gets a fresh Spot and timestamp. A scanned chunk
            // below it leaves the cache at once instead of waiting to expire.
            if (hoppers >= ACConfig.HOPPER_WATCH) {
                Spot s = new Spot(c.getWorld().getName(), c.getX(), c.getZ());
                s.hoppers = hoppers;
                hopperSpots.put(ck, s);
                hopperSeen.put(ck, now);
            } else {
                hopperSpots.remove(ck);
                hopperSeen.remove(ck);
            }
        }
        hopperCursor = (hopperCursor + budget) % n;
        // expire hopper spots not re-seen within 3 minutes
        hopperSeen.entrySet().removeIf(e -> now - e.getValue() > 180_000);
        // Once entries unseen for over 180 seconds are dropped from hopperSeen, this removes the
        // matching Spots so both maps keep the same keys.
        hopperSpots.keySet().retainAll(hopperSeen.keySet());
    }

    /** Remove the oldest ground items beyond the per-chunk cap — nothing else. */
    private static void autoClearItems(List<Spot> chunks) {
        int removed = 0;
        for (Spot s : chunks) {
            World w = Bukkit.getWorld(s.world);
            // The chunk is read again because its items may have changed since the scan. A chunk
            // whose world is gone, or which is no longer loaded, is skipped rather than loaded.
            if (w == null || !w.isChunkLoaded(s.cx, s.cz)) continue;
            List<Item> its = new ArrayList<>();
            for (Entity e : w.getChunkAt(s.cx, s.cz).getEntities())
                if (e instanceof Item it) its.add(it);
            if (its.size() <= ACConfig.MAX_ITEMS_PER_CHUNK) continue;
            its.sort((x, y) -> Integer.compare(y.getTicksLived(), x.getTicksLived())); // oldest first
            // Removes exactly the excess from the front of the list. With a cap of 100 and 130
            // items, the 30 with the most ticks lived go.
            for (int i = 0; i < its.size() - ACConfig.MAX_ITEMS_PER_CHUNK; i++) {
                its.get(i).remove(); removed++;
            }
        }
        if (removed > 0) {
            // The chunk count includes chunks that were skipped or were already back under the
            // cap.
            broadcast("§8[§cMythical AC§8] §7auto-cleared §f" + removed
                    + " §7surplus ground items from " + chunks.size() + " lag chunk(s).");
            ZenteTor.get().getLogger().info("[Mythical AC] auto-cleared " + removed + " surplus ground items.");
        }
    }

    private static void alertSpike(Spot s, int delta, long now) {
        // Each chunk has its own 30-second cooldown, so repeated spikes in one chunk alert at most
        // twice a minute while other chunks can still alert.
        if (!cooldownOk(key(s.world, s.cx, s.cz), now, 30_000)) return;
        String msg = "§8[§cMythical AC§8] §6Entity spike §f+" + delta + " §7in one scan at §f"
                + s.coords() + " §7(" + s.entities + " total, near §f" + s.near()
                + "§7) — possible dupe / spam / lag machine.";
        broadcast(msg);
        ZenteTor.get().getLogger().warning("[Mythical AC] Entity spike +" + delta
                + " at " + s.coords() + " (" + s.entities + " total, near " + s.near() + ")");
    }

    private static boolean cooldownOk(String key, long now, long ms) {
        Long last = alertCooldown.get(key);
        // Returns false inside the window. Otherwise it records now and returns true, so the
        // window runs from the last alert actually sent, not the last attempt.
        if (last != null && now - last < ms) return false;
        alertCooldown.put(key, now);
        return true;
    }

    private static String nearestPlayer(String world, int cx, int cz) {
        World w = Bukkit.getWorld(world);
        // "?" means the world is no longer loaded. "nobody nearby" means the world has no players
        // at all, since any player in it is picked however far away.
        if (w == null) return "?";
        // Measures to the chunk centre on x and z only, ignoring height. It compares squared
        // distances and takes the square root once, truncated to whole blocks.
        double bx = cx * 16 + 8, bz = cz * 16 + 8;
        double best = Double.MAX_VALUE; String name = null;
        for (Player p : w.getPlayers()) {
            double dx = p.getLocation().getX() - bx, dz = p.getLocation().getZ() - bz;
            double d = dx * dx + dz * dz;
            if (d < best) { best = d; name = p.getName(); }
        }
        if (name == null) return "nobody nearby";
        return name + " (" + (int) Math.sqrt(best) + "m)";
    }

    private static void broadcast(String msg) {
        // Chat alerts are suppressed when ALERT_STAFF is off; the callers' log lines are written
        // either way. Otherwise only online players holding zentetor.admin receive them.
        if (!ACConfig.ALERT_STAFF) return;
        for (Player p : Bukkit.getOnlinePlayers())
            if (p.hasPermission("zentetor.admin")) p.sendMessage(msg);
    }

    /** Report lines for /mac lag. */
    public static List<String> report() {
        List<String> out = new ArrayList<>();
        // Shows the three TPS averages to one decimal, next to the mean tick time and the entity
        // total across all worlds.
        double[] tps = Bukkit.getTPS();
        double mspt = Bukkit.getServer().getAverageTickTime();
        int totalEnt = 0;
        for (World w : Bukkit.getWorlds()) totalEnt += w.getEntityCount();
        out.add("§b§lMythical AC §7— performance");
        out.add("§7TPS §f" + f(tps[0]) + "§7/§f" + f(tps[1]) + "§7/§f" + f(tps[2])
                + "  §7MSPT §f" + f(mspt) + "  §7entities §f" + totalEnt);
        out.add("§7Top entity chunks:");
        if (topEntities.isEmpty()) out.add("§8  (none above watch)");
        // Shows the first five of up to ten stored entries.
        for (Spot s : topEntities.subList(0, Math.min(5, topEntities.size())))
            out.add("§8 • §f" + s.coords() + " §7— §f" + s.entities + " §7ent (§f" + s.items
                    + "§7 items, §f" + s.mobs + "§7 mobs) near §f" + s.near());
        out.add("§7Top item chunks:");
        List<Spot> its = new ArrayList<>(topItems);
        // Filters a copy, so chunks without items are dropped from the report without changing
        // topItems.
        its.removeIf(s -> s.items <= 0);
        if (its.isEmpty()) out.add("§8  (none)");
        for (Spot s : its.subList(0, Math.min(5, its.size())))
            out.add("§8 • §f" + s.coords() + " §7— §f" + s.items + " §7items near §f" + s.near());
        out.add("§7Top hopper chunks:");
        List<Spot> hop = new ArrayList<>(hopperSpots.values());
        // Copies the hopper spots from the cache and sorts them on each call, because scanHoppers
        // stores them unsorted.
        hop.sort((x, y) -> Integer.compare(y.hoppers, x.hoppers));
        if (hop.isEmpty()) out.add("§8  (none above " + ACConfig.HOPPER_WATCH + ")");
        for (Spot s : hop.subList(0, Math.min(5, hop.size())))
            out.add("§8 • §f" + s.coords() + " §7— §f" + s.hoppers + " §7hoppers near §f" + s.near());
        out.add("§8auto-clear items: " + (ACConfig.AUTOLIMIT_ITEMS ? "§aON" : "§coff")
                + " §8(cap " + ACConfig.MAX_ITEMS_PER_CHUNK + "/chunk) — /mac lag clear to run now");
        return out;
    }

    /** On-demand sweep: clear surplus items in the current item hotspots. Server-thread method. */
    public static int clearNow() {
        int removed = 0;
        // Sweeps a copy of the last scan's item ranking, so at most ten chunks are trimmed,
        // regardless of AUTOLIMIT_ITEMS. The count is returned for the caller's message, and
        // nothing is broadcast.
        for (Spot s : new ArrayList<>(topItems)) {
            World w = Bukkit.getWorld(s.world);
            if (w == null || !w.isChunkLoaded(s.cx, s.cz)) continue;
            List<Item> its = new ArrayList<>();
            for (Entity e : w.getChunkAt(s.cx, s.cz).getEntities())
                if (e instanceof Item it) its.add(it);
            if (its.size() <= ACConfig.MAX_ITEMS_PER_CHUNK) continue;
            its.sort((x, y) -> Integer.compare(y.getTicksLived(), x.getTicksLived()));
            for (int i = 0; i < its.size() - ACConfig.MAX_ITEMS_PER_CHUNK; i++) { its.get(i).remove(); removed++; }
        }
        return removed;
    }

    /**
     * Rounds to one decimal place, so 19.96 prints as 20.0.
     */
    private static String f(double v) { return String.format("%.1f", v); }
}
