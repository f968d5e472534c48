/*
 * Checks which events give a player a short grace from the movement checks and which do not. Each
 * grace event is applied to its own player, then every player moves too fast, and only those
 * without grace may be flagged for Speed. The same pattern covers falling-block grace for Phase,
 * the plugin's own setbacks, a setback cancelled by another plugin, and the dropping of violation
 * data on quit.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractWindCharge;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedEnterEvent.BedEnterResult;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class GraceTest extends ServerTest {

    /**
     * Fires the event through the plugin manager, so the plugin's listeners receive it as they
     * would from the server.
     */
    private void call(Event e) { server.getPluginManager().callEvent(e); }

    @Test
    void eventsThatRepositionAPlayerGiveGraceAndOthersDoNot() {
        console("mac obf fakeores off"); // keeps the ticks of many players short
        // Eleven actions, one for each of P0 to P10, each expected to grant grace: knockback,
        // nearby entity and block explosions, a wind charge hit, explosion damage, a hit from
        // another player, riptide, entering and leaving a bed, respawn and a teleport.
        List<Consumer<Player>> graces = List.of(
                p -> p.setVelocity(new Vector(0.6, 0.2, 0)),
                p -> call(new EntityExplodeEvent(new Entity(p.getLocation()), p.getLocation().add(8, 0, 0))),
                p -> call(new BlockExplodeEvent(p.getLocation().add(0, -1, 5).getBlock())),
                p -> call(new ProjectileHitEvent(new AbstractWindCharge(p.getLocation()))),
                p -> call(new EntityDamageEvent(p, DamageCause.BLOCK_EXPLOSION)),
                p -> server.join("Hitter" + p.getName(), p.getLocation().add(0, 0, -1)).attack(p),
                p -> call(new PlayerRiptideEvent(p)),
                p -> call(new PlayerBedEnterEvent(p, BedEnterResult.OK)),
                p -> call(new PlayerBedLeaveEvent(p)),
                p -> call(new PlayerRespawnEvent(p)),
                p -> p.teleport(p.getLocation()));
        List<Player> players = new ArrayList<>();
        // One more player is joined than there are actions, so the last player gets no event and
        // acts as the control that must be flagged; players stand 30 blocks apart on x.
        for (int i = 0; i <= graces.size(); i++) players.add(server.join("P" + i, new Location(world, i * 30 + 0.5, 65, 0.5)));
        Player refused = server.join("Refused", new Location(world, 0.5, 65, 60.5));
        Player faller = server.join("Faller", new Location(world, 0.5, 90, 90.5));
        // Faller hangs in the air at y 90 through the join wait.
        faller.onGround = false;
        // Joining through the helper ticks away the join grace of every player joined before.
        joined("Control");
        for (int i = 0; i < graces.size(); i++) graces.get(i).accept(players.get(i));
        // A refused bed entry must not grant grace, so Refused is flagged just like the control.
        call(new PlayerBedEnterEvent(refused, BedEnterResult.NOT_POSSIBLE_NOW));
        for (int t = 0; t < 7; t++) {
            // Moving 0.6 a tick on the ground for 7 ticks is fast enough to flag Speed when there
            // is no grace.
            for (Player p : players) p.move(p.getLocation().getX() + 0.6, 65, 0.5, 0, 0, true);
            refused.move(refused.getLocation().getX() + 0.6, 65, 60.5, 0, 0, true);
            server.tick();
        }
        for (int i = 0; i < graces.size(); i++) assertFalse(logged("P" + i + " -> Speed"), "P" + i);
        assertTrue(logged("P" + graces.size() + " -> Speed"));
        assertTrue(logged("Refused -> Speed"));

        // Hanging still in the air through the wait raises no Fly flag.
        assertFalse(logged("Faller -> Fly"));
        // A 25-block drop, a 3-block rise while airborne and nine small airborne steps then raise
        // it.
        walk(faller, 0, -25, 0, true, 1);
        walk(faller, 0, 3, 0, false, 1);
        walk(faller, 0, 0, 0.05, false, 9);
        assertTrue(logged("Faller -> Fly"));
    }

    @Test
    void fallingBlockGivesPhaseGraceNearby() {
        for (int x = -5; x <= 5; x++) world.set(x, 65, 1, Material.STONE);
        Player near = joined("Near");
        Player away = server.join("Away", new Location(world, 3.5, 65, 0.5));
        server.ticks(90);
        // Only Near gets the falling-block event at its position; both players then walk 0.3 a
        // tick into the stone row at z 1.
        call(new EntityChangeBlockEvent(new FallingBlock(near.getLocation()), world.getBlockAt(0, 66, 0)));
        walk(near, 0, 0, 0.3, true, 3);
        for (int i = 0; i < 3; i++) {
            away.move(3.5, 65, away.getLocation().getZ() + 0.3, 0, 0, true);
            server.tick();
        }
        assertFalse(logged("Near -> Phase"));
        assertTrue(logged("Away -> Phase"));
    }

    @Test
    void ownSetbackGetsNoGraceButATeleportByOthersDoes() {
        Player p = joined("Runner");
        walk(p, 0.6, 0, 0, true, 6);
        // The first Speed flag sets Runner back; speeding again 10 ticks later flags a second time
        // at h 0.60, so the setback gave no grace.
        assertTrue(logged("Runner -> Speed (+3.0, vl 3, flags 1)"));
        server.ticks(10);
        walk(p, 0.6, 0, 0, true, 6);
        assertTrue(logged("flags 2) h=0.60"));

        server.ticks(10);
        // A teleport the plugin did not cause gives grace, so the same speeding raises no third
        // flag.
        p.teleport(p.getLocation().add(0, 0, 5));
        server.ticks(10);
        walk(p, 0.6, 0, 0, true, 6);
        assertFalse(logged("flags 3"));
    }

    /** Another plugin that cancels every teleport while on. */
    public static class TeleportBlocker implements Listener {
        boolean on = true;

        @EventHandler
        public void onTeleport(PlayerTeleportEvent e) { e.setCancelled(on); }
    }

    @Test
    void cancelledSetbackLeavesTheNextTeleportItsGrace() {
        TeleportBlocker blocker = new TeleportBlocker();
        // It is registered under the plugin itself and cancels every teleport, including the
        // setback that follows the first flag.
        server.getPluginManager().registerEvents(blocker, server.getPluginManager().getPlugin("ZenteTor"));
        Player p = joined("Blocked");
        walk(p, 0.6, 0, 0, true, 6);
        assertTrue(logged("Blocked -> Speed (+3.0, vl 3, flags 1)"));
        blocker.on = false;
        server.ticks(10);
        p.teleport(p.getLocation().add(0, 0, 5));
        // The setback was cancelled, yet the later teleport still grants grace over seven fast
        // moves.
        walk(p, 0.6, 0, 0, true, 7);
        assertFalse(logged("flags 2"));
    }

    @Test
    void quitDropsTheViolationData() {
        Player p = joined("Leaver");
        // A single 0.8 jump raises one HighJump flag.
        walk(p, 0, 0.8, 0, false, 1);
        assertTrue(console("mac info Leaver").contains("flags 1"));
        p.quit();
        // Rejoining under the same name starts with clean data.
        server.join("Leaver");
        assertEquals("Leaver — flags 0 kicks 0 vl: clean", console("mac info Leaver"));
    }
}
