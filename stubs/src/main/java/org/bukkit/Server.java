// Stand-in for org.bukkit.Server: a plain host that loads plugins from their plugin.yml, dispatches
// commands and events, runs the scheduler in ticks paced at 20 a second, and keeps the players,
// worlds and name bans. Everything it prints goes to standard out and to the console list.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final long TICK_NANOS = 50_000_000L;

    final List<Player> online = new CopyOnWriteArrayList<>();
    final Map<String, World> worlds = new LinkedHashMap<>();
    final BanList bans = new BanList();
    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    /** Each tick's length in nanoseconds, newest last. */
    private final Deque<Long> tickSpans = new ArrayDeque<>();
    private final Deque<Long> tickWork = new ArrayDeque<>();
    private long lastTickStart;
    private final File root;
    public long currentTick;
    /** Every line printed, without colour codes. */
    public final List<String> console = new ArrayList<>();
    public final CommandSender consoleSender = new CommandSender() {
        @Override public void sendMessage(String message) { out(message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    private static final class Task {
        final Plugin plugin; final Runnable run; final long period; long next;
        Task(Plugin plugin, Runnable run, long next, long period) { this.plugin = plugin; this.run = run; this.next = next; this.period = period; }
    }

    /** A server whose plugins keep their data under root/plugins. */
    public Server(File root) {
        this.root = root;
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public void out(String line) {
        String plain = line.replaceAll("§.", "");
        console.add(plain);
        System.out.println(plain);
    }

    public World createWorld(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    /** Loads the plugin described by a plugin.yml on the class path, as Paper does, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(String pluginYml) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream(pluginYml)) {
            if (in == null) throw new IllegalArgumentException(pluginYml + " is not on the class path");
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main"), true, Server.class.getClassLoader())
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(new File(root, "plugins"), name));
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        for (var c : cmds.entrySet()) {
            Map<String, Object> spec = c.getValue() == null ? Map.of() : c.getValue();
            PluginCommand command = new PluginCommand(c.getKey(), (String) spec.get("permission"));
            plugin.addCommand(command);
            commands.put(c.getKey().toLowerCase(), command);
            Object aliases = spec.getOrDefault("aliases", List.of());
            for (Object a : aliases instanceof List<?> l ? l : List.of(aliases)) commands.put(a.toString().toLowerCase(), command);
        }
        Map<String, Map<String, Object>> perms = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
        for (var p : perms.entrySet())
            permissionDefaults.put(p.getKey(), String.valueOf(p.getValue() == null ? "op" : p.getValue().getOrDefault("default", "op")));
        pluginManager.add(name, plugin);
        out("[" + name + "] Enabling " + name);
        enabled.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plugin, newest first, dropping its listeners and tasks. */
    public void stop() {
        for (int i = enabled.size() - 1; i >= 0; i--) {
            JavaPlugin p = enabled.get(i);
            out("Disabling " + p.getName());
            p.onDisable();
            pluginManager.disable(p);
            tasks.removeIf(t -> t.plugin == p);
        }
        enabled.clear();
        out("Server stopped");
    }

    /** Runs a command line as the sender, refusing a sender without the command's permission. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return false;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("§cYou may not use this command.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Ops hold permissions whose default is op; undeclared permissions are for ops too. */
    public boolean permits(Player p, String permission) {
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !p.isOp();
            default -> p.isOp();
        };
    }

    public void schedule(Plugin plugin, Runnable run, long delay, long period) {
        tasks.add(new Task(plugin, run, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** One tick: waits out the 50 ms pace, runs the due tasks and ages the entities. */
    public void tick() {
        long start = System.nanoTime();
        long wait = lastTickStart + TICK_NANOS - start;
        if (lastTickStart != 0 && wait > 0) {
            try { Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            start = System.nanoTime();
        }
        currentTick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.next > currentTick) continue;
            t.next += t.period;
            try { t.run.run(); } catch (Throwable e) { out("[SEVERE] task threw " + e); e.printStackTrace(); }
        }
        for (World w : worlds.values()) w.tickEntities();
        long end = System.nanoTime();
        // A tick lasts its own work, and never less than the 50 ms pace; pauses of the host between
        // ticks are not counted.
        tickSpans.addLast(Math.max(TICK_NANOS, end - start));
        tickWork.addLast(end - start);
        while (tickSpans.size() > 20 * 900) tickSpans.removeFirst();
        while (tickWork.size() > 100) tickWork.removeFirst();
        lastTickStart = start;
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks per second over the last 1, 5 and 15 minutes of ticks, at most 20. */
    public double[] getTPS() {
        return new double[] { tps(60), tps(300), tps(900) };
    }

    private double tps(int seconds) {
        long limit = seconds * 1_000_000_000L, total = 0;
        int n = 0;
        for (Iterator<Long> it = tickSpans.descendingIterator(); it.hasNext() && total < limit; n++) total += it.next();
        return n == 0 ? 20.0 : Math.min(20.0, n / (total / 1e9));
    }

    /** Milliseconds of work in the last 100 ticks, averaged. */
    public double getAverageTickTime() {
        return tickWork.stream().mapToLong(Long::longValue).average().orElse(0) / 1e6;
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Player join(String name) {
        return join(name, worlds.values().iterator().next().getSpawnLocation());
    }

    /** A player joins at a spot; a banned name is refused. */
    public Player join(String name, Location at) {
        if (bans.isBanned(name)) {
            out(name + " was refused: banned (" + bans.reason(name) + ")");
            return null;
        }
        Player p = new CraftPlayer(name, offlineUuid(name), at);
        online.add(p);
        at.getWorld().add(p);
        out(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** The player leaves; a kick message is kept on the player and printed. */
    public void quit(Player p, String kickMessage) {
        if (!online.contains(p)) return;
        if (kickMessage != null) out(p.getName() + " was kicked: " + kickMessage);
        pluginManager.callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        p.getWorld().remove(p);
        out(p.getName() + " left the game");
    }
}
