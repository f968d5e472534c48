/*
 * Checks what flags lead to: staff alerts with a clickable history command, setbacks, kicks, a ban
 * on the third kick and its pardon, kick counts kept in kicks.yml across restarts, and the info,
 * history, top and check commands. Reach flags from hitting a player 8 blocks away are the tool
 * used throughout.
 */
package com.zentetor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ViolationTest extends ServerTest {

    /** Joins at spawn unless online, and hits a player 8 blocks off n times: a Reach flag of 4 each. */
    private Player reachFlags(String name, int n) {
        // A player kicked earlier is offline, so later calls join them again.
        Player p = Bukkit.getPlayerExact(name) != null ? Bukkit.getPlayerExact(name) : server.join(name);
        Player far = server.join(name + "Far", new Location(world, 8.5, 65, 0.5));
        for (int i = 0; i < n; i++) p.attack(far);
        // The target leaves so that the same helper can join it again under the same name.
        far.quit();
        return p;
    }

    @Test
    void flagsAlertStaffSetBackAndKickWithTheCountKeptAcrossRestarts() throws Exception {
        Player mod = server.join("Mod");
        mod.op = true;
        Player p = reachFlags("Cheater", 1);
        assertTrue(logged("[Mythical AC] Cheater -> Reach (+4.0, vl 4, flags 1) 7.70m"));
        assertEquals("[Mythical AC] Cheater » Reach (vl 4)", said(mod).get(0));
        assertEquals("/mac history Cheater", mod.messages.get(0).clickEvent().value());

        // The player first moves to x 2.5; the next Reach flag sets them back to x 0.5.
        p.move(2.5, 65, 0.5, 0, 0, true);
        Player far = server.join("Far", new Location(world, 8.5, 65, 0.5));
        p.attack(far);
        assertEquals(0.5, p.getLocation().getX());
        // Six more Reach hits bring the player to a kick, the first of three.
        for (int i = 0; i < 6; i++) p.attack(far);
        assertEquals("§c[Mythical AC] Kicked for cheating: §fReach §7(kick 1/3)", p.kickMessage);
        assertFalse(Bukkit.getOnlinePlayers().contains(p));
        String kicks = Files.readString(new File(dir, "plugins/ZenteTor/kicks.yml").toPath());
        // The kick count is written to kicks.yml, keyed by the player's id.
        assertEquals(p.getUniqueId() + ": 1", kicks.trim());

        stopServer();
        // A fresh server on the same folder reads the count back, while flags and vl start clean.
        server = new Server(dir);
        world = server.createWorld("world");
        server.load("plugin.yml");
        server.join("Cheater");
        assertEquals("Cheater — flags 0 kicks 1 vl: clean", console("mac info Cheater"));
    }

    @Test
    void thirdKickBansUntilPardoned() {
        // Eight hits per round cause one kick, and the third round bans.
        for (int i = 0; i < 3; i++) reachFlags("Repeat", 8);
        assertTrue(logged("BANNED Repeat after 3 kicks (Reach)"));
        assertNull(server.join("Repeat"));
        assertEquals("Pardoned Repeat — kick history + ban cleared.", console("mac pardon Repeat"));
        assertNotNull(server.join("Repeat"));
        assertEquals("Repeat — flags 0 kicks 0 vl: clean", console("mac info Repeat"));
    }

    @Test
    void commandsListRealFlagsAndTurnChecksOffAndOn() {
        Player p = reachFlags("Suspect", 1);
        Player near = server.join("Near", new Location(world, 0.5, 65, -1.5));
        // Near is 2 blocks behind, so this hit adds KillAura 3 to the earlier Reach 4.
        p.attack(near);
        assertEquals("Suspect — flags 2 kicks 0 vl: Reach=4 KillAura=3", console("mac info Suspect"));
        assertEquals("Suspect — recent violations (2):\n • Reach +4 (7.70m)\n • KillAura +3 (160 deg off)", console("mac history Suspect"));
        assertTrue(console("mac top").contains("1. Suspect — vl 7 flags 2 kicks 0"));

        // Check names match regardless of case, since the check is switched off as Reach and back
        // on as reach.
        assertEquals("check reach → off", console("mac check Reach off"));
        reachFlags("Suspect", 1);
        // With Reach off, the hit adds no flag, so the count stays at 2.
        assertTrue(console("mac info Suspect").contains("flags 2 "));
        console("mac check reach on");
        reachFlags("Suspect", 1);
        assertTrue(console("mac info Suspect").contains("flags 3 "));

        assertEquals("player not online", console("mac info Nobody"));
        assertEquals("player not online", console("mac history Nobody"));
    }
}
