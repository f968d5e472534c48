package com.zentetor;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs each test on a fresh stand-in server that has loaded the plugin from its plugin.yml. */
abstract class ServerTest {
    @TempDir
    File dir;
    Server server;
    World world;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(dir);
        world = server.createWorld("world");
        server.load("plugin.yml");
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Joins at spawn and stands still until the join grace is over. */
    Player joined(String name) {
        Player p = server.join(name);
        long until = System.currentTimeMillis() + 4100;
        while (System.currentTimeMillis() < until) server.tick();
        return p;
    }

    /** n client moves of (dx, dy, dz) each, a tick after each. */
    void walk(Player p, double dx, double dy, double dz, boolean ground, int n) {
        for (int i = 0; i < n; i++) {
            var l = p.getLocation();
            p.move(l.getX() + dx, l.getY() + dy, l.getZ() + dz, l.getYaw(), l.getPitch(), ground);
            server.tick();
        }
    }

    String console(String command) {
        int from = server.console.size();
        server.dispatch(server.consoleSender, command);
        return String.join("\n", server.console.subList(from, server.console.size()));
    }

    boolean logged(String text) {
        return server.console.stream().anyMatch(l -> l.contains(text));
    }

    static List<String> said(Player p) {
        return p.messages.stream().map(m -> PlainTextComponentSerializer.plainText().serialize(m).replaceAll("§.", "")).toList();
    }
}
