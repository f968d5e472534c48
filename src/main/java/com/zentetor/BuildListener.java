/*
 * Checks player block placements and breaks at high priority, skipping events already cancelled
 * and players that ViolationManager exempts. A placement goes through reach, support, look-angle
 * and rate checks in that order, and a break through reach and rate. The first failing check
 * cancels the event and raises a named flag through ViolationManager. The rate checks keep
 * per-player timestamp deques in PlayerData as one-second sliding windows.
 */
package com.zentetor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.util.Vector;

/**
 * Block reach, place/break rate, place angle and no-neighbour "air place".
 */
public final class BuildListener implements Listener {

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (ViolationManager.exempt(p))
            return;

        // --- Reach ---
        Location eye = p.getEyeLocation();
        // Reach is measured from the eye to the block's centre, so with the 5.5 default a block
        // whose centre is 5.6 away is refused even if its near face is closer.
        Location center = e.getBlock().getLocation().add(0.5, 0.5, 0.5);
        double dist = eye.distance(center);
        if (dist > ACConfig.MAX_BLOCK_REACH) {
            e.setCancelled(true);
            ViolationManager.flag(p, "Reach", 3, "place " + fmt(dist));
            return;
        }

        // --- No neighbour = air place ---
        if (!hasNeighbour(e)) {
            e.setCancelled(true);
            ViolationManager.flag(p, "AirPlace", 3, "no support");
            return;
        }

        // --- Look-angle: block must be roughly in front of the crosshair ---
        Vector to = center.toVector().subtract(eye.toVector());
        // When the eye sits almost exactly on the block centre, the direction cannot be
        // normalized, so the angle check is skipped.
        if (to.lengthSquared() > 1e-6) {
            double dot = eye.getDirection().normalize().dot(to.normalize());
            // Rounding can push the dot product slightly outside [-1, 1], where acos would return
            // NaN; clamping keeps the angle defined.
            double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot))));
            if (angle > ACConfig.MAX_PLACE_ANGLE) {
                e.setCancelled(true);
                ViolationManager.flag(p, "Scaffold", 3, (int) angle + " deg off");
                return;
            }
        }

        // --- Place rate (FastPlace) ---
        long now = System.currentTimeMillis();
        PlayerData d = ViolationManager.data(p);
        // The new timestamp is added before pruning, so the count includes this placement. With
        // the default of 12, the 13th placement inside 1000 ms is cancelled. Placements rejected
        // by the earlier checks never reach this window.
        d.placeTimes.addLast(now);
        while (!d.placeTimes.isEmpty() && now - d.placeTimes.peekFirst() > 1000)
            d.placeTimes.removeFirst();
        if (d.placeTimes.size() > ACConfig.MAX_PLACES_PER_SEC) {
            // The rejected placement's timestamp stays in the deque, so continued attempts keep
            // the rate high until they stop for a second.
            e.setCancelled(true);
            ViolationManager.flag(p, "FastPlace", 2, d.placeTimes.size() + "/s");
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGH)
    public void onBreak(BlockBreakEvent e) {
        Player p = e.getPlayer();
        if (ViolationManager.exempt(p))
            return;

        Location eye = p.getEyeLocation();
        Location center = e.getBlock().getLocation().add(0.5, 0.5, 0.5);
        double dist = eye.distance(center);
        if (dist > ACConfig.MAX_BLOCK_REACH) {
            e.setCancelled(true);
            ViolationManager.flag(p, "Reach", 3, "break " + fmt(dist));
            return;
        }

        long now = System.currentTimeMillis();
        PlayerData d = ViolationManager.data(p);
        d.breakTimes.addLast(now);
        while (!d.breakTimes.isEmpty() && now - d.breakTimes.peekFirst() > 1000)
            d.breakTimes.removeFirst();
        if (d.breakTimes.size() > ACConfig.MAX_BREAKS_PER_SEC) {
            e.setCancelled(true);
            ViolationManager.flag(p, "Nuker", 2, d.breakTimes.size() + " blk/s");
        }
    }

    private static boolean hasNeighbour(BlockPlaceEvent e) {
        Block b = e.getBlock();
        for (BlockFace f : BlockFace.values()) {
            if (f == BlockFace.SELF)
                continue;
            // BlockFace also lists diagonal and in-between directions; only faces with exactly one
            // unit offset, the six axis neighbours, count as support.
            if (Math.abs(f.getModX()) + Math.abs(f.getModY()) + Math.abs(f.getModZ()) != 1)
                continue; // only the six face-adjacent directions count
            // Any non-air neighbour counts as support, including liquids and non-solid blocks.
            if (!b.getRelative(f).getType().isAir())
                return true;
        }
        return false;
    }

    private static String fmt(double v) {
        return String.format("%.1f", v);
    }
}
