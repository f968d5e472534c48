package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CombatBuildTest extends ServerTest {

    /**
     * Every player in these tests stands at y 65; only x and z change.
     */
    private Player at(String name, double x, double z) {
        return server.join(name, new Location(world, x, 65, z));
    }

    @Test
    void reachAngleWallAndCancelledHitsDoNoDamage() {
        Player a = at("Fighter", 0.5, 0.5);
        // Far is 5 blocks off on x, Behind is 2 blocks away toward negative z, and Walled is 3
        // blocks away with the stone set on the next line between them.
        Player far = at("Far", 5.5, 0.5), behind = at("Behind", 0.5, -1.5), walled = at("Walled", 0.5, 3.5);
        world.set(0, 66, 2, Material.STONE);
        a.attack(far);
        // The three flags stack on one player: Reach +4 gives vl 4, then KillAura +3 twice gives 7
        // and 10, and the flag count goes 1, 2, 3.
        assertTrue(logged("Fighter -> Reach (+4.0, vl 4, flags 1) 4.70m"));
        a.attack(behind);
        assertTrue(logged("Fighter -> KillAura (+3.0, vl 7, flags 2) 160 deg off"));
        a.attack(walled);
        assertTrue(logged("Fighter -> KillAura (+3.0, vl 10, flags 3) through wall"));
        // The three healths must sum to 60, which at 20 each means that none of the three hits did
        // damage.
        assertEquals(20, far.health + behind.health + walled.health - 40);
    }

    @Test
    void multiTargetAutoClickerAndAimbot() {
        Player a = at("Swinger", 0.5, 0.5);
        // Four fresh targets at x -1 to 2, each hit once within the same tick, trip the
        // targets-per-second limit.
        for (int i = 0; i < 4; i++) a.attack(at("Target" + i, -1 + i, 2.5));
        assertTrue(logged("Swinger -> KillAura (+3.0, vl 3, flags 1) 4 targets/s"));
        Player c = at("Clicker", 20.5, 0.5), t = at("Clicked", 20.5, 2.5);
        // Nineteen swings with no tick between them give the 19 cps rate, and the target ends at 2
        // health, so not every swing deals damage.
        for (int i = 0; i < 19; i++) c.attack(t);
        assertTrue(logged("Clicker -> AutoClicker (+2.0, vl 2, flags 1) 19 cps"));
        assertEquals(20 - 18, t.health);

        Player b = at("Aimer", 0.5, 10.5), u = at("Aimed", 0.5, 12.5);
        float pitch = (float) Math.toDegrees(Math.atan2(0.72, 2));
        // Each round turns yaw from 90 to 0 and brings pitch onto the target after one tick, then
        // hits; four such rounds raise the Aimbot flag.
        for (int i = 0; i < 4; i++) {
            b.move(0.5, 65, 10.5, 90, 0, true);
            server.tick();
            b.move(0.5, 65, 10.5, 0, pitch, true);
            b.attack(u);
        }
        assertTrue(logged("Aimer -> Aimbot"));
    }

    @Test
    void blockReachAirPlaceScaffoldFastPlaceAndNuker() {
        Player p = at("Mason", 0.5, 0.5);
        // At yaw 0 the player faces +z and looks 30 degrees down; both targets are 7 blocks ahead,
        // so both actions fail with Reach and the vl goes 3, then 6.
        p.move(0.5, 65, 0.5, 0, 30, true);
        assertFalse(p.place(0, 65, 7, Material.STONE));
        assertFalse(p.breakBlock(0, 64, 7));
        assertTrue(logged("Mason -> Reach (+3.0, vl 3, flags 1) place 7.1"));
        assertTrue(logged("Mason -> Reach (+3.0, vl 6, flags 2) break 7.3"));
        // The placement high in the air is refused as AirPlace, and the world keeps air at that
        // spot.
        assertFalse(p.place(2, 68, 0, Material.STONE));
        assertEquals(Material.AIR, world.getBlockAt(2, 68, 0).getType());
        assertTrue(logged("Mason -> AirPlace"));
        // This spot is two blocks behind the direction the player faces, so placing there counts
        // as Scaffold.
        assertFalse(p.place(0, 65, -2, Material.STONE));
        assertTrue(logged("Mason -> Scaffold"));

        Player q = at("Spammer", 20.5, 0.5);
        q.move(20.5, 65, 0.5, 0, 30, true);
        int placed = 0;
        // Fourteen attempts in one tick (seven x values by two z values); 12 succeed and the log
        // reports 13/s, so the remaining attempts are refused.
        for (int x = 17; x <= 23; x++) for (int z = 2; z <= 3; z++) if (q.place(x, 65, z, Material.STONE)) placed++;
        assertEquals(12, placed);
        assertTrue(logged("Spammer -> FastPlace (+2.0, vl 2, flags 1) 13/s"));

        Player r = at("Digger", 40.5, 0.5);
        int broken = 0;
        // Thirty-six breaks in one tick over a 6 by 6 patch of the ground layer; 30 succeed, the
        // flag reports 31 blk/s, and the last spot, 43,64,3, keeps its grass.
        for (int x = 38; x <= 43; x++) for (int z = -2; z <= 3; z++) if (r.breakBlock(x, 64, z)) broken++;
        assertEquals(30, broken);
        assertTrue(logged("Digger -> Nuker (+2.0, vl 2, flags 1) 31 blk/s"));
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(43, 64, 3).getType());
    }
}
