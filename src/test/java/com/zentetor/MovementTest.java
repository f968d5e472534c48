/*
 * Checks the movement checks by feeding scripted client moves. Honest walking, sprinting and
 * jumping stay clean, while the following are flagged: speed, blink, flying, high jumps, false
 * ground claims, stepping, climbing, web and ladder speed, moving while using an item or with a
 * chest open, passing through blocks, and fast or flying vehicles. Scenes within one test are
 * separated by ticks, or by a teleport followed by 60 ticks of waiting.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Boat;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MovementTest extends ServerTest {

    /**
     * Fills the box between the two corners, both corners included, with one material.
     */
    private void fill(Material m, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) world.set(x, y, z, m);
    }

    @Test
    void plainWalkSprintAndJumpFlagNothing() {
        Player p = joined("Walker");
        walk(p, 0.2, 0, 0, true, 20);
        p.sprinting = true;
        walk(p, 0.28, 0, 0, true, 20);
        // Simulates a jump: start at 0.42 upward, subtract 0.08 of gravity and keep 98% each tick,
        // and clamp at ground level y 65, which also sets the ground flag.
        double vy = 0.42, y = 65;
        for (int i = 0; i < 30; i++) {
            y = Math.max(65, y + vy);
            walk(p, 0.3, y - p.getLocation().getY(), 0, y == 65, 1);
            vy = (vy - 0.08) * 0.98;
        }
        assertEquals("Walker — flags 0 kicks 0 vl: clean", console("mac info Walker"));
    }

    @Test
    void speedAndBlinkFlagAndSetBackToTheLastSafeSpot() {
        Player p = joined("Racer");
        walk(p, 0.2, 0, 0, true, 3);
        Location safe = p.getLocation();
        walk(p, 0.6, 0, 0, true, 6);
        assertTrue(logged("Racer -> Speed"));
        // The setback lands at most 3.0 past the safe spot (five steps of 0.6), plus a small
        // rounding margin.
        assertTrue(p.getLocation().getX() < safe.getX() + 0.6 * 5 + 0.01, "set back to " + p.getLocation());
        server.ticks(10);
        // Two moves of 4 blocks each in a single tick are far beyond walking speed.
        walk(p, 4, 0, 0, true, 2);
        assertTrue(logged("Racer -> Blink"));
        assertTrue(console("mac info Racer").contains("Blink=5"));
    }

    @Test
    void flyHighJumpAndNoFall() {
        Player p = joined("Flyer");
        // Eight airborne rises of 0.42 followed by ten tiny steps that hold height end in a hover
        // flag worth 3.
        walk(p, 0, 0.42, 0, false, 8);
        walk(p, 0, 0, 0.05, false, 10);
        assertTrue(logged("Flyer -> Fly (+3.0, vl 3, flags 1) hover"));
        server.ticks(10);
        Player q = joined("Jumper");
        walk(q, 0, 0.8, 0, false, 1);
        assertTrue(logged("Jumper -> HighJump"));
        server.ticks(10);
        Player r = joined("Faller");
        walk(r, 0, 0.42, 0, false, 8);
        // The player goes eight blocks up, then claims to be on the ground while still in the air.
        walk(r, 0, 0, 0.05, true, 5);
        assertTrue(logged("Faller -> NoFall"));
    }

    @Test
    void stepSpiderNoWebFastladderAndNoSlow() {
        world.set(1, 65, 0, Material.STONE);
        fill(Material.STONE, 3, 65, 3, 3, 80, 3);
        fill(Material.COBWEB, 0, 65, 6, 6, 65, 6);
        fill(Material.LADDER, -3, 65, 0, -3, 80, 0);
        Player p = joined("Climber");
        // One move 1 up and 1 across onto the stone block at 1,65,0 while on the ground.
        walk(p, 1, 1, 0, true, 1);
        assertTrue(logged("Climber -> Step"));
        p.teleport(new Location(world, 2.7, 65, 3.5));
        server.ticks(60);
        // Rising 0.2 a tick beside the stone column, with no ladder there.
        walk(p, 0, 0.2, 0, false, 10);
        assertTrue(logged("Climber -> Spider"));
        p.teleport(new Location(world, 0.5, 65, 6.5));
        server.ticks(60);
        // Walking through the cobweb row at z 6 at normal speed.
        walk(p, 0.2, 0, 0, true, 5);
        assertTrue(logged("Climber -> NoWeb"));
        p.teleport(new Location(world, -2.5, 65, 0.5));
        server.ticks(60);
        // Climbing the ladder column at 0.3 a tick.
        walk(p, 0, 0.3, 0, false, 5);
        assertTrue(logged("Climber -> Fastladder"));
        p.teleport(new Location(world, 10.5, 65, 10.5));
        server.ticks(60);
        // Walking at full walking speed with a raised hand.
        p.handRaised = true;
        walk(p, 0.2, 0, 0, true, 7);
        assertTrue(logged("Climber -> NoSlow"));
    }

    @Test
    void phaseThroughAWallAndInsideBlocks() {
        fill(Material.STONE, -2, 65, 1, 2, 66, 1);
        Player p = joined("Ghost");
        // Three steps of 0.3 carry the player across the stone wall at z 1.
        walk(p, 0, 0, 0.3, true, 3);
        assertTrue(logged("Ghost -> Phase (+4.0, vl 4, flags 1) through wall"));
        fill(Material.STONE, 10, 65, -2, 20, 66, 2);
        // Teleports into the solid box, then walks inside it.
        p.teleport(new Location(world, 10.5, 65, 0.5));
        server.ticks(60);
        walk(p, 0.5, 0, 0, true, 4);
        assertTrue(logged("flags 2) in block"));
    }

    @Test
    void inventoryMoveAndAutoTotem() {
        Player p = joined("Looter");
        p.openInventory = InventoryType.CHEST;
        // Twelve moves with a chest open stay clean; five more raise the flag.
        walk(p, 0.2, 0, 0, true, 12);
        assertFalse(logged("Looter -> InventoryMove"));
        walk(p, 0.2, 0, 0, true, 5);
        assertTrue(logged("Looter -> InventoryMove"));
        p.openInventory = InventoryType.CRAFTING;
        server.ticks(10);
        // A totem appears in the off hand while no container is open, followed by one move.
        p.getInventory().setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        walk(p, 0.2, 0, 0, true, 1);
        assertTrue(logged("Looter -> AutoTotem"));
    }

    @Test
    void vehicleBlinkBoatFlyAndBoatSpeed() {
        Player p = joined("Sailor");
        LivingEntity horse = world.add(new LivingEntity(p.getLocation()));
        horse.addPassenger(p);
        server.ticks(2);
        // A 6-block jump of the ridden entity within one tick flags the rider for Blink, worth 5,
        // and dismounts them.
        horse.teleport(horse.getLocation().add(6, 0, 0));
        server.tick();
        assertNull(p.getVehicle());
        assertTrue(logged("Sailor -> Blink (+5.0, vl 5, flags 1) vehicle 6.00"));

        // The boat hangs 5 blocks up with a rider for 30 ticks.
        Boat boat = world.add(new Boat(p.getLocation().add(0, 5, 0)));
        boat.addPassenger(p);
        server.ticks(30);
        assertNull(p.getVehicle());
        assertTrue(logged("Sailor -> BoatFly"));

        server.ticks(30);
        Player q = joined("Rower");
        Boat fast = world.add(new Boat(q.getLocation()));
        fast.addPassenger(q);
        for (int i = 0; i < 4; i++) {
            // The boat moves 0.9 a tick along x for four ticks.
            fast.teleport(fast.getLocation().add(0.9, 0, 0));
            server.tick();
        }
        assertTrue(logged("Rower -> BoatSpeed"));
    }

    @Test
    void creativeIsExemptAndViolationLevelsDecay() {
        Player c = joined("Builder");
        c.gameMode = GameMode.CREATIVE;
        // In creative mode, moving 0.8 a tick raises nothing.
        walk(c, 0.8, 0, 0, true, 10);
        assertEquals("Builder — flags 0 kicks 0 vl: clean", console("mac info Builder"));

        Player p = joined("Hopper");
        walk(p, 0, 0.8, 0, false, 1);
        assertEquals("Hopper — flags 1 kicks 0 vl: HighJump=3", console("mac info Hopper"));
        // About 1.1 seconds of real ticking decays HighJump 3 down to 0 or 1.
        long until = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < until) server.tick();
        assertTrue(console("mac info Hopper").matches(".*HighJump=[01]$"));
    }
}
