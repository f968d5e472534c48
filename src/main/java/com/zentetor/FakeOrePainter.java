package com.zentetor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Per-player client-side "fake ore" blocks.
 *
 * <p>Two xray defences, applied only for the recipient:</p>
 * <ul>
 *   <li><b>Scatter.</b> Every pass, fake ore/deepslate-ore blocks are sent into
 *       fully buried host rock within {@link ACConfig#FAKE_ORE_RADIUS}.</li>
 *   <li><b>Hide real.</b> Real ore/storage fully buried in a loaded chunk is
 *       shown as the surrounding host rock.</li>
 * </ul>
 *
 * <p>Ghosts are reverted after {@link ACConfig#FAKE_ORE_TTL_MS} or when the player
 * comes within {@link ACConfig#FAKE_REVEAL_DIST}. Only already-loaded chunks are
 * touched. Bounded per player and dedup-keyed.</p>
 */
public final class FakeOrePainter {
    private FakeOrePainter() {}

    /**
     * The expiry is an absolute wall-clock time in milliseconds.
     */
    private record Ghost(World world, int x, int y, int z, long expire) {}

    /** Active ghosts per player, oldest first. */
    private static final Map<UUID, Deque<Ghost>> GHOSTS = new HashMap<>();
    /** Occupied keys so we never double-place a client block at one location. */
    private static final Map<UUID, Set<Long>> ACTIVE = new HashMap<>();
    /** Round-robin chunk cursor per player for the hide-real pass. */
    private static final Map<UUID, Integer> CURSOR = new ConcurrentHashMap<>();
    private static final Random RNG = new Random();
    /** Hide-real scans a (2*SCAN_RADIUS+1)^2 chunk window around the player. */
    private static final int SCAN_RADIUS = 3;
    /** Only blocks at least this many blocks below the local surface. */
    private static final int SURFACE_MARGIN = 6;

    /**
     * Counts timer runs and is used only to pace the scatter and hide-real passes.
     */
    private static int tick = 0;

    private static final Material[] STONE_ORES = {
            Material.DIAMOND_ORE, Material.GOLD_ORE, Material.EMERALD_ORE,
            Material.IRON_ORE, Material.REDSTONE_ORE };
    private static final Material[] DEEP_ORES = {
            Material.DEEPSLATE_DIAMOND_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.DEEPSLATE_EMERALD_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.DEEPSLATE_REDSTONE_ORE };

    /**
     * One task runs every tick, starting after one tick. Reverting happens before the enabled
     * check, so ghosts still expire after fake ores are turned off.
     */
    public static void start(ZenteTor plugin) {
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                double revealSq = (double) ACConfig.FAKE_REVEAL_DIST * ACConfig.FAKE_REVEAL_DIST;

                // Revert ghosts that expired or that the player came close to.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    Deque<Ghost> gs = GHOSTS.get(p.getUniqueId());
                    if (gs == null) continue;
                    Set<Long> active = ACTIVE.get(p.getUniqueId());
                    Location pl = p.getLocation();
                    // Freeing the key in ACTIVE lets the same location be faked again later.
                    gs.removeIf(g -> {
                        // Worlds are compared by reference. Ghosts in another world are never
                        // close, so they leave only by expiry.
                        boolean close = g.world() == pl.getWorld()
                                && sq(g.x() + 0.5 - pl.getX()) + sq(g.y() + 0.5 - pl.getY())
                                    + sq(g.z() + 0.5 - pl.getZ()) < revealSq;
                        if (g.expire() <= now || close) {
                            revert(p, g);
                            if (active != null) active.remove(key(g.x(), g.y(), g.z()));
                            return true;
                        }
                        return false;
                    });
                }

                if (!ACConfig.FAKE_ORES_ENABLED) return;
                if (++tick % Math.max(1, ACConfig.FAKE_ORE_INTERVAL) != 0) return;

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (ViolationManager.exempt(p)) continue;
                    Deque<Ghost> gs = GHOSTS.computeIfAbsent(p.getUniqueId(), u -> new ArrayDeque<>());
                    // The cap is checked here and again inside each pass.
                    if (gs.size() >= ACConfig.FAKE_ORE_MAX) continue;
                    if (ACConfig.HIDE_REAL_ENABLED) hideReal(p, gs, now);
                    scatter(p, gs, now);
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** Conceal buried real ores/storage in one rotating loaded chunk near the player. */
    private static void hideReal(Player p, Deque<Ghost> gs, long now) {
        World w = p.getWorld();
        int side = SCAN_RADIUS * 2 + 1;
        // The cursor steps one chunk per call through a 7x7 window. For example, idx 10 gives
        // column 3 and row 1, which is offset (0, -2) from the player's chunk.
        int idx = CURSOR.merge(p.getUniqueId(), 1, Integer::sum) % (side * side);
        int pcx = p.getLocation().getBlockX() >> 4;
        int pcz = p.getLocation().getBlockZ() >> 4;
        int cx = pcx + (idx % side) - SCAN_RADIUS;
        int cz = pcz + (idx / side) - SCAN_RADIUS;
        if (!w.isChunkLoaded(cx, cz)) return; // passive: never force a load

        // The snapshot is used only to find candidates. Burial and host rock are read from the
        // live world.
        ChunkSnapshot snap = w.getChunkAt(cx, cz).getChunkSnapshot();
        double revealSq = (double) ACConfig.FAKE_REVEAL_DIST * ACConfig.FAKE_REVEAL_DIST;
        // Scans no higher than 8 blocks above the player's feet, clipped to the world top.
        int loY = w.getMinHeight(), hiY = Math.min(w.getMaxHeight() - 1, p.getLocation().getBlockY() + 8);

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int surf = snap.getHighestBlockYAt(lx, lz);
                // Stops SURFACE_MARGIN below the column's highest block, so shallow columns yield
                // no iterations.
                for (int y = loY; y < Math.min(hiY, surf - SURFACE_MARGIN); y++) {
                    Material m = snap.getBlockType(lx, y, lz);
                    if (!isOre(m) && !isStorage(m)) continue;
                    if (gs.size() >= ACConfig.FAKE_ORE_MAX) return;
                    // Converts to world coordinates. For example, cx = -2 and lx = 5 give x = -27.
                    int x = (cx << 4) + lx, z = (cz << 4) + lz;
                    // Leave blocks within reveal distance untouched.
                    if (sq(x + 0.5 - p.getLocation().getX())
                            + sq(y + 0.5 - p.getLocation().getY())
                            + sq(z + 0.5 - p.getLocation().getZ()) <= revealSq) continue;
                    if (!fullyBuried(w, x, y, z)) continue; // must have no air neighbour
                    send(p, gs, now, w, x, y, z, hostFor(w, x, y, z));
                }
            }
        }
    }

    /** Scatter fake ores into solid stone in a radius around the player. */
    private static void scatter(Player p, Deque<Ghost> gs, long now) {
        World w = p.getWorld();
        int r = ACConfig.FAKE_ORE_RADIUS;
        Location l = p.getLocation();
        int placed = 0, attempts = 0;
        while (placed < ACConfig.FAKE_ORES_PER_PASS && attempts++ < 400
                && gs.size() < ACConfig.FAKE_ORE_MAX) {
            // nextInt(2r + 1) - r spans -r to r inclusive. With r = 40 that is -40 to 40.
            int x = l.getBlockX() + RNG.nextInt(r * 2 + 1) - r;
            int z = l.getBlockZ() + RNG.nextInt(r * 2 + 1) - r;
            int surf = w.getHighestBlockYAt(x, z);
            int loY = Math.max(w.getMinHeight() + 3, l.getBlockY() - r);
            // Keeps y at least 2 below the feet, SURFACE_MARGIN below the surface and 3 above the
            // world bottom.
            int hiY = Math.min(surf - SURFACE_MARGIN, l.getBlockY() - 2);
            // An empty range still uses up an attempt.
            if (hiY <= loY) continue;
            int y = loY + RNG.nextInt(hiY - loY + 1);
            if (!isHost(w.getBlockAt(x, y, z).getType())) continue;
            if (!fullyBuried(w, x, y, z)) continue;
            // The fake ore variant follows the real block being covered.
            send(p, gs, now, w, x, y, z, oreFor(w.getBlockAt(x, y, z).getType(), y));
            placed++;
        }
    }

    /** Client-set one block (only the recipient sees it) and record the ghost. */
    private static void send(Player p, Deque<Ghost> gs, long now, World w,
                             int x, int y, int z, Material fake) {
        Set<Long> active = ACTIVE.computeIfAbsent(p.getUniqueId(), u -> ConcurrentHashMap.newKeySet());
        // Each location gets at most one packet and one ghost, so it is also reverted only once.
        if (!active.add(key(x, y, z))) return; // already faked here
        p.sendBlockChange(new Location(w, x, y, z), fake.createBlockData());
        gs.addLast(new Ghost(w, x, y, z, now + ACConfig.FAKE_ORE_TTL_MS));
    }

    /** Re-send the real server block state to that one player. */
    private static void revert(Player p, Ghost g) {
        // Ghosts in another world or an unloaded chunk are dropped without resending the real
        // block.
        if (g.world() != p.getWorld()) return;
        if (!g.world().isChunkLoaded(g.x() >> 4, g.z() >> 4)) return;
        p.sendBlockChange(new Location(g.world(), g.x(), g.y(), g.z()),
                g.world().getBlockAt(g.x(), g.y(), g.z()).getBlockData());
    }

    /** All six neighbors must be non-air so a fake block can never look exposed. */
    private static boolean fullyBuried(World w, int x, int y, int z) {
        return !w.getBlockAt(x + 1, y, z).getType().isAir()
                && !w.getBlockAt(x - 1, y, z).getType().isAir()
                && !w.getBlockAt(x, y + 1, z).getType().isAir()
                && !w.getBlockAt(x, y - 1, z).getType().isAir()
                && !w.getBlockAt(x, y, z + 1).getType().isAir()
                && !w.getBlockAt(x, y, z - 1).getType().isAir();
    }

    /** Host rock to show a hidden real block as (falls back by depth). */
    private static Material hostFor(World w, int x, int y, int z) {
        // The first host-rock neighbour in this order wins, starting with +x.
        int[][] f = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
        for (int[] o : f) {
            Material m = w.getBlockAt(x + o[0], y + o[1], z + o[2]).getType();
            if (isHost(m)) return m;
        }
        // With no host neighbour, blocks below y 0 show as deepslate and the rest as stone.
        return y < 0 ? Material.DEEPSLATE : Material.STONE;
    }

    /** Pick a fake ore whose variant matches the host rock and its depth. */
    private static Material oreFor(Material host, int y) {
        // Below y 4, deepslate variants are used even inside stone.
        boolean deep = host == Material.DEEPSLATE || host == Material.TUFF || y < 4;
        Material[] arr = deep ? DEEP_ORES : STONE_ORES;
        return arr[RNG.nextInt(arr.length)];
    }

    private static boolean isHost(Material m) {
        return m == Material.STONE || m == Material.DEEPSLATE || m == Material.TUFF
                || m == Material.GRANITE || m == Material.DIORITE || m == Material.ANDESITE;
    }

    private static boolean isOre(Material m) {
        String n = m.name();
        // The suffix test catches every *_ORE material. Ancient debris lacks the suffix, so it is
        // listed separately.
        return n.endsWith("_ORE") || m == Material.ANCIENT_DEBRIS;
    }

    private static boolean isStorage(Material m) {
        return m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL
                || m == Material.ENDER_CHEST || m == Material.HOPPER || m == Material.SPAWNER
                || m.name().endsWith("SHULKER_BOX");
    }

    /** Remove all ghosts for a player. */
    public static void clear(UUID u) {
        // The player may be offline, in which case ghosts are dropped without resending anything.
        Player p = Bukkit.getPlayer(u);
        Deque<Ghost> gs = GHOSTS.remove(u);
        if (gs != null && p != null)
            for (Ghost g : gs) revert(p, g);
        ACTIVE.remove(u);
        CURSOR.remove(u);
    }

    /** Revert every ghost for every player and reset all state. */
    public static void revertAll() {
        for (var e : GHOSTS.entrySet()) {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p != null)
                for (Ghost g : e.getValue()) revert(p, g);
        }
        GHOSTS.clear();
        ACTIVE.clear();
        CURSOR.clear();
    }

    private static double sq(double v) { return v * v; }

    /** Pack a block coordinate into a 64-bit key. */
    private static long key(int x, int y, int z) {
        // x uses bits 38 to 63 and z bits 12 to 37, keeping 26 bits each, so values within ±2^25
        // stay distinct. y + 2048 fills the low 12 bits, so y = -64 stores 1984.
        return (((long) x & 0x3FFFFFFL) << 38)
                | (((long) z & 0x3FFFFFFL) << 12)
                | ((long) (y + 2048) & 0xFFFL);
    }
}
