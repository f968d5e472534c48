/*
 * Checks melee hits, direct and sweep, that one player makes on another, in a fixed order. The
 * order is reach to the target's bounding box, angle off the look direction, a block ray trace,
 * clicks per second, distinct targets per short window, and an aim-snap heuristic. Each failing
 * check up to the target count cancels the hit and flags through ViolationManager; aim-snap only
 * flags, after its buffer fills. Per-player timestamps, targets, last view angles and the snap
 * buffer live in PlayerData.
 */
package com.zentetor;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * PvP: reach, field-of-view, line-of-sight, CPS, multi-target (KillAura),
 * and aim-snap heuristics.
 */
public final class CombatListener implements Listener {

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onAttack(EntityDamageByEntityEvent e) {
        // Hits whose damaging entity is not a player, such as a projectile, are ignored.
        if (!(e.getDamager() instanceof Player p))
            return;
        if (e.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && e.getCause() != EntityDamageEvent.DamageCause.ENTITY_SWEEP_ATTACK)
            return;
        if (ViolationManager.exempt(p))
            return;
        Entity target = e.getEntity();
        if (!(target instanceof Player))
            return; // only player targets are checked

        PlayerData d = ViolationManager.data(p);
        Location eye = p.getEyeLocation();
        BoundingBox box = target.getBoundingBox();

        // ---------- Reach (distance to the closest point of the target box) ----------
        double dist = Math.sqrt(closestSq(eye, box));
        if (dist > ACConfig.MAX_REACH) {
            e.setCancelled(true);
            ViolationManager.flag(p, "Reach", 4, fmt(dist) + "m");
            return;
        }

        // ---------- Field of view ----------
        Vector center = box.getCenter();
        Vector toTarget = center.clone().subtract(eye.toVector());
        // Starts at 180 so that an eye almost on the box centre counts as fully off-angle and is
        // flagged.
        double angle = 180;
        if (toTarget.lengthSquared() > 1e-6) {
            double dot = eye.getDirection().normalize().dot(toTarget.clone().normalize());
            angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
        }
        if (angle > ACConfig.MAX_ATTACK_ANGLE) {
            e.setCancelled(true);
            ViolationManager.flag(p, "KillAura", 3, (int) angle + " deg off");
            return;
        }

        // ---------- Line of sight (no hitting through solid blocks) ----------
        if (wallBetween(p, eye, center)) {
            e.setCancelled(true);
            ViolationManager.flag(p, "KillAura", 3, "through wall");
            return;
        }

        // ---------- CPS + multi-target accounting ----------
        long now = System.currentTimeMillis();
        d.attackTimes.addLast(now);
        while (!d.attackTimes.isEmpty() && now - d.attackTimes.peekFirst() > 1000)
            d.attackTimes.removeFirst();
        // With the default of 18, the 19th hit inside 1000 ms is cancelled, and it is not recorded
        // as a target.
        if (d.attackTimes.size() > ACConfig.MAX_CPS) {
            e.setCancelled(true);
            ViolationManager.flag(p, "AutoClicker", 2, d.attackTimes.size() + " cps");
            return;
        }

        // Entries are tagged with whole epoch seconds and kept while at most one second older. At
        // 10.9 s, bucket 10 and bucket 9 entries stay and bucket 8 goes, so the window spans one
        // to two seconds.
        d.recentTargets.addLast(new int[] { (int) (now / 1000), target.getEntityId() });
        while (!d.recentTargets.isEmpty() && now / 1000 - d.recentTargets.peekFirst()[0] > 1)
            d.recentTargets.removeFirst();
        long distinct = d.recentTargets.stream().mapToInt(x -> x[1]).distinct().count();
        if (distinct >= 4) {
            e.setCancelled(true);
            ViolationManager.flag(p, "KillAura", 3, distinct + " targets/s");
            return;
        }

        // ---------- Aim-snap (Aimbot heuristic) ----------
        double snap = Math.hypot(wrap(eye.getYaw() - d.lastYaw), eye.getPitch() - d.lastPitch);
        // A large view jump only counts when the hit then lands within 2.5 degrees of the target
        // centre. The buffer drops by one on each other hit, so a flag needs snaps to outnumber
        // normal hits.
        if (snap > ACConfig.AIM_SNAP_DEG && angle < 2.5) {
            if (++d.snapBuffer >= 4)
                ViolationManager.flag(p, "Aimbot", 2, (int) snap + " deg snap");
        } else {
            d.snapBuffer = Math.max(0, d.snapBuffer - 1);
        }
    }

    /** Squared distance from {@code e} to the nearest point on box {@code b}. */
    private static double closestSq(Location e, BoundingBox b) {
        // Clamping each eye coordinate into the box gives the nearest box point. With box x in [0,
        // 0.6] and eye x 2, cx is 0.6 and dx is 1.4; an eye inside the box gives zero.
        double cx = Math.max(b.getMinX(), Math.min(e.getX(), b.getMaxX()));
        double cy = Math.max(b.getMinY(), Math.min(e.getY(), b.getMaxY()));
        double cz = Math.max(b.getMinZ(), Math.min(e.getZ(), b.getMaxZ()));
        double dx = e.getX() - cx, dy = e.getY() - cy, dz = e.getZ() - cz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static boolean wallBetween(Player p, Location eye, Vector center) {
        Vector dir = center.clone().subtract(eye.toVector());
        double dist = dir.length();
        // A distance this short is treated as having no wall between.
        if (dist < 0.1)
            return false;
        // Fluids are ignored, and passable blocks are skipped by the final true argument, so only
        // blocks with a collidable shape count as a wall.
        RayTraceResult r = eye.getWorld().rayTraceBlocks(eye, dir.normalize(), dist, FluidCollisionMode.NEVER, true);
        return r != null && r.getHitBlock() != null;
    }

    private static double wrap(double a) {
        // Java's remainder keeps the sign, so a is in (-360, 360) before it is folded into [-180,
        // 180]. Yaw 170 after -170 gives 340, which becomes -20.
        a %= 360;
        if (a < -180)
            a += 360;
        if (a > 180)
            a -= 360;
        return a;
    }

    private static String fmt(double v) {
        return String.format("%.2f", v);
    }
}
