/*
 * Turns Bukkit events that legitimately move or launch a player into time-limited grace windows in
 * ViolationManager, so movement checks hold off while those effects play out. Each handler chooses
 * a grace call and a duration in milliseconds to suit its event: grace, graceReset or
 * graceUntilGround. The falling-block handler writes phaseGraceUntilMs directly. On quit it clears
 * the player's entries in ViolationManager, PredictionEngine and FakeOrePainter.
 */
package com.zentetor;

import org.bukkit.Location;
import org.bukkit.entity.AbstractWindCharge;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerVelocityEvent;

/** Grim-style lifecycle grace: grant grace across events that legitimately reposition a player. */
public final class StateListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Bounded grace so the post-join fall is not misread as fly.
        ViolationManager.graceReset(e.getPlayer(), 4000);
        // The 12000 passed here, and again on teleport and respawn, bounds the ground-based grace
        // at 12 seconds.
        ViolationManager.graceUntilGround(e.getPlayer(), 12000);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent e) {
        // The plugin's OWN teleport (rubber-band setback / punish) gets no grace.
        PlayerData d = ViolationManager.data(e.getPlayer());
        // The flag is one-shot and cleared here. The plugin's own teleport must set it right
        // before teleporting, or that teleport would receive grace too.
        if (d.selfTeleport) { d.selfTeleport = false; return; } // no grace
        ViolationManager.graceReset(e.getPlayer(), 2500);
        ViolationManager.graceUntilGround(e.getPlayer(), 12000);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onVelocity(PlayerVelocityEvent e) {
        // lengthSquared above 0.25 means a speed above 0.5. For example, (0.3, 0.4, 0) gives
        // exactly 0.25 and gets no grace.
        if (e.getVelocity().lengthSquared() > 0.25) ViolationManager.grace(e.getPlayer(), 1500);
    }

    @EventHandler
    public void onBedEnter(PlayerBedEnterEvent e) {
        // Only a bed entry that succeeds grants grace.
        if (e.getBedEnterResult() == PlayerBedEnterEvent.BedEnterResult.OK)
            ViolationManager.graceReset(e.getPlayer(), 1500);
    }

    @EventHandler
    public void onBedLeave(PlayerBedLeaveEvent e) {
        ViolationManager.graceReset(e.getPlayer(), 1500);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        // bounded grace so the post-respawn fall is not misread as fly
        ViolationManager.graceReset(e.getPlayer(), 1500);
        ViolationManager.graceUntilGround(e.getPlayer(), 12000);
    }

    // ---- explosions / knockback ----
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent e) { graceNearby(e.getLocation()); }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent e) { graceNearby(e.getBlock().getLocation()); }

    /**
     * Every player within 10 blocks of the blast point gets 2.5 seconds.
     */
    private void graceNearby(Location loc) {
        if (loc.getWorld() == null) return;
        for (Player p : loc.getWorld().getNearbyPlayers(loc, 10))
            ViolationManager.grace(p, 2500);
    }

    @EventHandler
    public void onWindCharge(ProjectileHitEvent e) {
        // Wind charges are the only projectiles treated as a blast.
        if (e.getEntity() instanceof AbstractWindCharge)
            graceNearby(e.getEntity().getLocation());
    }

    // A falling block changing a block near the player grants a short
    // phase grace, tied to the event rather than to "solid at feet".
    @EventHandler(ignoreCancelled = true)
    public void onFallingBlockLand(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock)) return;
        // Measures from the centre of the changed block, reaching players within 2.5 blocks.
        Location b = e.getBlock().getLocation().add(0.5, 0.5, 0.5);
        if (b.getWorld() == null) return;
        // One shared deadline is computed and then assigned, so it replaces any later deadline a
        // player already had instead of extending it.
        long until = System.currentTimeMillis() + 1500L;
        for (Player p : b.getWorld().getNearbyPlayers(b, 2.5))
            ViolationManager.data(p).phaseGraceUntilMs = until;
    }

    @EventHandler
    public void onDamage(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) ViolationManager.grace(p, 2500);
    }

    @EventHandler
    public void onKnockback(EntityDamageByEntityEvent e) {
        // Any entity-on-player damage grants a short 700 ms knockback grace.
        if (e.getEntity() instanceof Player p) ViolationManager.grace(p, 700);
    }

    @EventHandler
    public void onRiptide(PlayerRiptideEvent e) {
        ViolationManager.grace(e.getPlayer(), 1500);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Each store is cleared by UUID so that none of them keeps per-player data after the
        // player leaves.
        ViolationManager.remove(e.getPlayer().getUniqueId());
        PredictionEngine.remove(e.getPlayer().getUniqueId());
        FakeOrePainter.clear(e.getPlayer().getUniqueId());
    }
}
