// Stand-in for org.bukkit.Bukkit: static access to the one running stand-in Server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    public static Collection<? extends Player> getOnlinePlayers() { return server.online; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BanList getBanList(BanList.Type type) { return server.bans; }

    public static Player getPlayerExact(String name) {
        for (Player p : server.online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Always the offline-mode UUID derived from the name; an online-mode server looks up the
     * account's UUID instead.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        UUID id = Server.offlineUuid(name);
        return () -> id;
    }

    public static Player getPlayer(UUID id) {
        for (Player p : server.online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public static List<World> getWorlds() { return new ArrayList<>(server.worlds.values()); }

    public static World getWorld(String name) { return server.worlds.get(name); }

    public static double[] getTPS() { return server.getTPS(); }
}
