// Stand-in for org.bukkit.scheduler.BukkitRunnable: a task the server's scheduler runs in ticks.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs after delay ticks, then every period ticks, until the plugin is disabled. */
    public void runTaskTimer(Plugin plugin, long delay, long period) { Bukkit.getServer().schedule(plugin, this, delay, period); }
}
