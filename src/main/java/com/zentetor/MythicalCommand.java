/*
 * Handles the /mac subcommands. With no argument or an unknown one it prints a status summary.
 * Otherwise it dispatches on the lowercased first argument to read per-player violation data,
 * reset punishments, toggle checks and cloaking flags, or show and act on PerformanceMonitor
 * results. Player views go through ViolationManager.data and Punishments.getKicks. Toggles write
 * straight into static ACConfig fields, so they take effect at once and this class stores nothing
 * itself. Every path returns true, so the server never prints the command's registered usage text.
 */
package com.zentetor;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** /mac admin + diagnostics commands. */
public final class MythicalCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // An empty argument list gets the same status summary as an unrecognised subcommand.
        if (args.length == 0) { status(sender); return true; }
        switch (args[0].toLowerCase()) {

            // Ranks online players by their summed violation levels, highest first, and lists at
            // most ten. A player whose total level is zero is still listed when flagCount is above
            // zero.
            case "top" -> {
                List<Player> list = new ArrayList<>(Bukkit.getOnlinePlayers());
                // The comparator passes y before x to sort in descending order. totalVl is
                // recomputed on every comparison rather than cached.
                list.sort((x, y) -> Double.compare(totalVl(y), totalVl(x)));
                sender.sendMessage("§b§lMythical AC §7— most flagged:");
                int shown = 0;
                for (Player pl : list) {
                    double vl = totalVl(pl);
                    PlayerData d = ViolationManager.data(pl);
                    if (vl <= 0 && d.flagCount == 0) continue;
                    shown++;
                    // The level is truncated, not rounded, so 7.9 is shown as 7.
                    sender.sendMessage("§7 " + shown + ". §f" + pl.getName() + " §8— §7vl §f" + (int) vl
                            + " §7flags §f" + d.flagCount + " §7kicks §f" + Punishments.getKicks(pl.getUniqueId()));
                    if (shown >= 10) break;
                }
                if (shown == 0) sender.sendMessage("§7 (nobody flagged)");
            }
            // Works only for online players, because it reads live PlayerData through
            // getPlayerExact, which needs the exact name.
            case "history" -> {
                if (args.length < 2) { sender.sendMessage("§8/mac history <player>"); return true; }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) { sender.sendMessage("§cplayer not online"); return true; }
                PlayerData d = ViolationManager.data(t);
                sender.sendMessage("§b" + t.getName() + " §7— recent violations (§f" + d.recentFlags.size() + "§7):");
                if (d.recentFlags.isEmpty()) sender.sendMessage("§7 clean");
                for (String f : d.recentFlags) sender.sendMessage("§8 • §7" + f);
            }

            // Lists only positive per-check levels, each truncated to an int and followed by a
            // space. For example, speed=3.7 and fly=0 build "speed=3 ", which is trimmed when
            // sent. An empty builder means every level was zero or absent and is shown as clean.
            case "info" -> {
                if (args.length < 2) { sender.sendMessage("§8/mac info <player>"); return true; }
                Player t = Bukkit.getPlayerExact(args[1]);
                if (t == null) { sender.sendMessage("§cplayer not online"); return true; }
                PlayerData d = ViolationManager.data(t);
                StringBuilder vl = new StringBuilder();
                d.vl.forEach((k, v) -> { if (v > 0) vl.append(k).append('=').append((int) v.doubleValue()).append(' '); });
                sender.sendMessage("§b" + t.getName()
                        + " §7— flags §f" + d.flagCount
                        + " §7kicks §f" + Punishments.getKicks(t.getUniqueId())
                        + " §7vl: §f" + (vl.length() == 0 ? "clean" : vl.toString().trim()));
            }
            // Unlike info and history, this takes a name that may belong to an offline player. It
            // clears the kick count by UUID and lifts any entry for that name on the name ban
            // list.
            case "pardon" -> {
                if (args.length < 2) { sender.sendMessage("§8/mac pardon <player>"); return true; }
                OfflinePlayer op = Bukkit.getOfflinePlayer(args[1]);
                Punishments.reset(op.getUniqueId());
                Bukkit.getBanList(BanList.Type.NAME).pardon(args[1]);
                sender.sendMessage("§aPardoned §f" + args[1] + " §a— kick history + ban cleared.");
            }
            case "check" -> {
                if (args.length < 3) { sender.sendMessage("§8/mac check <name> <on|off>"); return true; }
                // The name is lowercased before it is added to or removed from DISABLED_CHECKS, so
                // "Speed" and "speed" toggle the same entry.
                String name = args[1].toLowerCase();
                // Any third argument that parse does not accept, such as "of" or "enable", counts
                // as off.
                boolean on = parse(args[2]);
                if (on) ACConfig.DISABLED_CHECKS.remove(name);
                else ACConfig.DISABLED_CHECKS.add(name);
                sender.sendMessage("§7check §f" + name + " §7→ " + (on ? "§aON" : "§coff"));
            }
            case "obf", "obfuscation" -> {
                if (args.length < 3) { sender.sendMessage("§8/mac obf <fakeores|hide|decoys> <on|off>"); return true; }
                boolean on = parse(args[2]);
                // Aliases map onto the two ACConfig flags. An unknown target prints the accepted
                // names and returns before the confirmation message.
                switch (args[1].toLowerCase()) {
                    case "fakeores", "fake", "ores" -> ACConfig.FAKE_ORES_ENABLED = on;
                    case "hide", "occlusion" -> ACConfig.HIDE_REAL_ENABLED = on;
                    default -> { sender.sendMessage("§cuse: fakeores | hide"); return true; }
                }
                sender.sendMessage("§7cloaking §f" + args[1].toLowerCase() + " §7→ " + (on ? "§aON" : "§coff"));
            }
            case "lag" -> {
                // Runs the item sweep over the current item hotspots right away, whatever the
                // auto-clear setting.
                if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
                    int n = PerformanceMonitor.clearNow();
                    sender.sendMessage("§7cleared §f" + n + " §7surplus ground items from item hotspots.");
                    return true;
                }
                if (args.length >= 2 && args[1].equalsIgnoreCase("autolimit")) {
                    // Without a third argument the setting is only reported, not changed.
                    if (args.length >= 3) ACConfig.AUTOLIMIT_ITEMS = parse(args[2]);
                    sender.sendMessage("§7auto-clear surplus items → " + (ACConfig.AUTOLIMIT_ITEMS ? "§aON" : "§coff"));
                    return true;
                }
                // A missing or unrecognised second argument prints the full report.
                for (String line : PerformanceMonitor.report()) sender.sendMessage(line);
            }
            default -> status(sender);
        }
        return true;
    }

    /**
     * Prints the disabled checks, the two cloaking flags and the usage line. It is also the reply
     * to unknown subcommands.
     */
    private void status(CommandSender sender) {
        sender.sendMessage("§b§lMythical AC §7— checks off: §f"
                + (ACConfig.DISABLED_CHECKS.isEmpty() ? "none" : String.join(", ", ACConfig.DISABLED_CHECKS)));
        sender.sendMessage("§7cloaking: fakeores=" + onoff(ACConfig.FAKE_ORES_ENABLED)
                + " hide=" + onoff(ACConfig.HIDE_REAL_ENABLED));
        sender.sendMessage("§8/mac info <player> | history <player> | top | lag [clear|autolimit on|off] | pardon <player> | check <name> <on|off> | obf <fakeores|hide> <on|off>");
    }

    /**
     * Sums every per-check level for the player. A player with no entries scores 0.
     */
    private double totalVl(Player p) {
        double t = 0;
        for (double v : ViolationManager.data(p).vl.values()) t += v;
        return t;
    }

    /**
     * Accepts on, true and yes in any letter case, and the exact string 1. Everything else is
     * false.
     */
    private boolean parse(String v) {
        return v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes");
    }

    /**
     * The trailing §7 switches the colour back to gray, so text after the value keeps the
     * surrounding style.
     */
    private String onoff(boolean b) { return b ? "§aon§7" : "§coff§7"; }
}
