/*
 * Tracks each player's position packets and predicts how far the player could legally move, then
 * flags moves beyond that limit. The ProtocolLib listener only queues raw x, y, z triples in
 * PENDING. A task that runs every tick on the main thread drains those queues into process.
 * process compares each move with the last accepted position and motion kept in STATE. Both maps
 * are keyed by player UUID and are shared between the packet thread and the main thread. start
 * must run once to install the hook, and remove must run when a player leaves so neither map keeps
 * stale entries.
 */
package com.zentetor;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Grim-style client-server packet movement PREDICTION.
 *
 * For each movement packet we PREDICT the allowed horizontal displacement
 * from (prev motion * friction + acceleration + allowance + ping
 * compensation) and the vertical one from vanilla gravity, then compare
 * against what actually arrived.
 *
 * The check is buffered: it fires only after repeated moves over the
 * lag-compensated tolerance, and is suppressed for exempt players,
 * vehicles, elytra, flight, water/lava, ladders/vines/cobwebs/powder snow,
 * levitation/slow-fall and bouncy blocks.
 *
 * In OBSERVE mode (prediction-enforce off) it only sends notices.
 * Requires ProtocolLib for the packet hook; without it the engine stays off.
 */
public final class PredictionEngine {
    private PredictionEngine() {}

    // ===== per-player prediction state =====
    private static final Map<UUID, PData> STATE = new ConcurrentHashMap<>();
    /**
     * Filled on the packet thread and drained on the main thread. Each entry is a {x, y, z} array.
     */
    private static final Map<UUID, ConcurrentLinkedQueue<double[]>> PENDING = new ConcurrentHashMap<>();

    /**
     * Holds the last accepted position and motion plus two violation buffers. It is created by the
     * first processed move and discarded whenever the player becomes exempt, so the next move
     * becomes a fresh baseline.
     */
    private static final class PData {
        double x, y, z;
        boolean hasPrev;
        boolean prevGround;
        /**
         * Horizontal distance of the previous move. Friction carries it into the next prediction.
         */
        double prevHoriz;
        double prevVy;
        /**
         * The buffers rise by one per over-limit move, fall by one per clean move, and return to
         * zero when they reach their threshold and flag.
         */
        int speedVL;
        int flyVL;
    }

    /** Starts the packet hook + processing loop. Returns false (with a warning) if ProtocolLib is missing. */
    public static boolean start(ZenteTor plugin) {
        // Returns before anything is registered, so a disabled engine installs no listener and no
        // task.
        if (!ACConfig.PREDICTION_ENABLED) return false;
        if (Bukkit.getPluginManager().getPlugin("ProtocolLib") == null) {
            plugin.getLogger().warning("[Mythical AC] ProtocolLib not installed — packet prediction engine OFF. Drop ProtocolLib.jar into /plugins to enable Grim-style movement prediction.");
            return false;
        }
        ProtocolManager pm = ProtocolLibrary.getProtocolManager();
        // MONITOR priority observes packets without altering them. LOOK packets are subscribed to
        // but filtered out below.
        pm.addPacketListener(new PacketAdapter(plugin, ListenerPriority.MONITOR,
                PacketType.Play.Client.POSITION, PacketType.Play.Client.POSITION_LOOK, PacketType.Play.Client.LOOK) {
            @Override public void onPacketReceiving(PacketEvent e) {
                Player p = e.getPlayer();
                if (p == null) return;
                PacketType t = e.getPacketType();
                if (t != PacketType.Play.Client.POSITION && t != PacketType.Play.Client.POSITION_LOOK) return; // only position packets carry movement
                PacketContainer pkt = e.getPacket();
                double x, y, z;
                try {
                    // Doubles 0 to 2 of a position packet are x, y and z. Any read failure skips
                    // the packet.
                    x = pkt.getDoubles().read(0);
                    y = pkt.getDoubles().read(1);
                    z = pkt.getDoubles().read(2);
                } catch (Throwable ex) { return; }
                // The listener runs off the main thread, so it only queues the move. World and
                // block reads happen later on the tick.
                PENDING.computeIfAbsent(p.getUniqueId(), u -> new ConcurrentLinkedQueue<>()).add(new double[]{x, y, z});
            }
        });
        // Delay 1 and period 1 run this on the main thread every server tick.
        new BukkitRunnable() {
            @Override public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    ConcurrentLinkedQueue<double[]> q = PENDING.get(p.getUniqueId());
                    if (q == null) continue;
                    double[] mv; int guard = 0;
                    while ((mv = q.poll()) != null && guard++ < 40) process(p, mv);
                    q.clear();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
        plugin.getLogger().info("[Mythical AC] Packet prediction engine ACTIVE — mode=" + (ACConfig.PREDICTION_ENFORCE ? "ENFORCE" : "OBSERVE (no punishment)") + ".");
        return true;
    }

    /**
     * Must be called on quit. Otherwise the player's state and queue stay in both maps.
     */
    public static void remove(UUID id) { STATE.remove(id); PENDING.remove(id); }

    private static void process(Player p, double[] mv) {
        UUID id = p.getUniqueId();
        if (!ACConfig.PREDICTION_ENABLED) return;
        // Dropping the state here means the first move after the exemption ends only seeds a new
        // baseline.
        if (ViolationManager.exempt(p) || p.isDead() || p.isFlying() || p.getAllowFlight() || p.isGliding() || p.isInsideVehicle()) {
            STATE.remove(id); return;
        }
        // While a setback is pending, drop the state so the corrected
        // position becomes the clean baseline.
        if (System.currentTimeMillis() < ViolationManager.data(p).setbackUntilMs) { STATE.remove(id); return; }

        double x = mv[0], y = mv[1], z = mv[2];
        World w = p.getWorld();
        // Ground is judged from server blocks, not from the client's on-ground flag.
        boolean curGround = onGroundServer(w, x, y, z);

        PData d = STATE.get(id);
        // A move with no prior state is only recorded, never checked.
        if (d == null) {
            d = new PData(); STATE.put(id, d);
            d.x = x; d.y = y; d.z = z; d.prevGround = curGround; d.hasPrev = true;
            return;
        }

        double dx = x - d.x, dy = y - d.y, dz = z - d.z;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        // ping-compensated lag tolerance
        double ping = Math.max(0, Math.min(300, p.getPing()));
        // Ping is clamped to 0 to 300 ms. For example, 100 ms gives 0.03 + 0.06 = 0.09, and the
        // most it can give is 0.21.
        double lagTol = 0.03 + ping * 0.0006;

        // ===== environment exemptions (liquid / climb / cobweb /
        // powder / levitation / slow-fall / bouncy) =====
        boolean liquid = p.isInWater() || matAt(w, x, y, z) == Material.WATER || matAt(w, x, y, z) == Material.LAVA
                || matAt(w, x, y + 0.4, z) == Material.WATER || matAt(w, x, y + 0.4, z) == Material.LAVA;
        boolean climb = isClimbable(matAt(w, x, y, z)) || isClimbable(matAt(w, x, y + 0.5, z));
        boolean web = matAt(w, x, y, z) == Material.COBWEB || matAt(w, x, y + 0.5, z) == Material.COBWEB;
        boolean powder = matAt(w, x, y, z) == Material.POWDER_SNOW;
        boolean levit = p.hasPotionEffect(PotionEffectType.LEVITATION);
        boolean slowfall = p.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        boolean bouncy = isBouncy(w, x, y, z);

        // ===== HORIZONTAL speed prediction =====
        double slip = slipperiness(w, x, y, z);
        // On normal ground the friction is 0.91 × 0.6 = 0.546, and on ice it is 0.91 × 0.98 ≈
        // 0.892. In the air it is a flat 0.91.
        double F = d.prevGround ? 0.91 * slip : 0.91;
        double accel;
        if (d.prevGround) {
            double base = 0.1 * (p.isSprinting() ? 1.3 : 1.0);
            if (p.isSneaking()) base *= 0.3;
            // Sprinting on normal ground gives 0.13 × (0.6/0.6)³ = 0.13. On ice it gives 0.13 ×
            // (0.6/0.98)³ ≈ 0.030, so sliding leans on carried momentum rather than new
            // acceleration.
            accel = base * Math.pow(0.6 / slip, 3);
        } else {
            accel = p.isSprinting() ? 0.026 : 0.02;
        }
        if (p.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = p.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            // The amplifier is zero-based, so Speed II gives amp 2 and a ×1.4 multiplier.
            accel *= 1 + 0.2 * amp;
        }
        // extra allowance covers steps/jumps
        double predictedH = d.prevHoriz * F + accel + lagTol + 0.02;
        if (d.prevGround && !curGround) predictedH += 0.2; // stepped off / jumped
        if (liquid || climb || web || powder) predictedH += 0.12;

        // Liquid and climbing skip the horizontal check entirely. Cobweb and powder snow only
        // widen the limit.
        if (!liquid && !climb && horiz > predictedH) {
            d.speedVL++;
            if (d.speedVL >= ACConfig.PREDICTION_SPEED_BUFFER) {
                flag(p, "MotionH", "h=" + fmt(horiz) + " > max " + fmt(predictedH) + " (ping " + (int) ping + ")");
                d.speedVL = 0;
            }
        } else if (d.speedVL > 0) d.speedVL--;

        // ===== VERTICAL prediction (gravity) =====
        boolean vertExempt = liquid || climb || web || powder || levit || slowfall || bouncy || curGround || d.prevGround;
        if (!vertExempt) {
            // From rest the predicted drop is (0 − 0.08) × 0.98 = −0.0784. A move is over the
            // limit only if dy exceeds that by more than 0.05 plus lagTol.
            double predVy = (d.prevVy - 0.08) * 0.98; // vanilla gravity
            if (dy > predVy + 0.05 + lagTol) {
                d.flyVL++;
                if (d.flyVL >= ACConfig.PREDICTION_FLY_BUFFER) {
                    flag(p, "MotionV", "dy=" + fmt(dy) + " > gravity " + fmt(predVy) + " (airborne)");
                    d.flyVL = 0;
                }
            } else if (d.flyVL > 0) d.flyVL--;
            // prevVy is updated in both branches, so a check that resumes after an exempt stretch
            // starts from the real last dy.
            d.prevVy = dy;
        } else {
            d.prevVy = dy;
            if (d.flyVL > 0) d.flyVL--; // safe context — decay buffer
        }

        // The baseline is advanced only after both checks have used the old values.
        d.prevHoriz = horiz;
        d.x = x; d.y = y; d.z = z; d.prevGround = curGround;
        // remember a clean on-ground spot for safe rubber-band set-back
        if (curGround && d.speedVL == 0 && d.flyVL == 0) {
            ViolationManager.data(p).lastSafe = new Location(w, x, y, z);
        }
    }

    /** ENFORCE: flags through ViolationManager. Otherwise (OBSERVE): notice only. */
    private static void flag(Player p, String check, String detail) {
        if (ACConfig.PREDICTION_ENFORCE) ViolationManager.flag(p, check, ACConfig.PREDICTION_VL, detail, false);
        else ViolationManager.notice(p, check, detail);
    }

    // ===== server-side block helpers (read-only, never trust client) =====
    private static boolean onGroundServer(World w, double x, double y, double z) {
        // Probes heights y−0.02, y−0.27 and y−0.52. At each height it tests the centre and four
        // corners at ±0.3, so an edge overhanging a block still counts as ground.
        for (double vy = y - 0.02; vy >= y - 0.55; vy -= 0.25)
            if (isSolid(matAt(w, x - 0.3, vy, z - 0.3)) || isSolid(matAt(w, x + 0.3, vy, z - 0.3))
                    || isSolid(matAt(w, x - 0.3, vy, z + 0.3)) || isSolid(matAt(w, x + 0.3, vy, z + 0.3))
                    || isSolid(matAt(w, x, vy, z))) return true;
        return false;
    }
    private static Material matAt(World w, double x, double y, double z) {
        // Math.floor is needed because a plain int cast truncates toward zero. For example, −0.5
        // would map to block 0 instead of −1.
        return w.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType();
    }
    private static boolean isSolid(Material m) { return m.isSolid(); }
    /**
     * Reads the block 0.1 below the feet, the same one the ground friction and acceleration above
     * depend on.
     */
    private static double slipperiness(World w, double x, double y, double z) {
        Material below = matAt(w, x, y - 0.1, z);
        switch (below) {
            case ICE: case PACKED_ICE: case FROSTED_ICE: case BLUE_ICE: return 0.98;
            case SLIME_BLOCK: return 0.8;
            default: return 0.6;
        }
    }
    private static boolean isBouncy(World w, double x, double y, double z) {
        Material below = matAt(w, x, y - 0.1, z);
        return below == Material.SLIME_BLOCK || Tag.BEDS.isTagged(below);
    }
    private static boolean isClimbable(Material m) {
        switch (m) {
            case LADDER: case VINE: case SCAFFOLDING:
            case WEEPING_VINES: case WEEPING_VINES_PLANT: case TWISTING_VINES: case TWISTING_VINES_PLANT:
            case CAVE_VINES: case CAVE_VINES_PLANT: return true;
            default: return false;
        }
    }
    private static String fmt(double v) { return String.format("%.2f", v); }
}
