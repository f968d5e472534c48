/*
 * Keeps one record per player, keyed by UUID and created lazily on first lookup from the player's
 * current position. A flag adds its amount to a per-check score and bumps a flag counter, then
 * logs, alerts staff and, by the summed score and counter, either kicks the player or teleports
 * them back to the last safe location. A kick can escalate to a name ban through the kick count
 * from Punishments, and it also drops the player's record. The grace methods push deadlines
 * forward in that same record, and decay lowers the counter and scores each time it is called.
 */
package com.zentetor;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Central violation handling: per-player data registry, exemption checks,
 * flagging, enforcement (setback/kick/ban), staff alerts, and VL decay.
 */
public final class ViolationManager {

    private ViolationManager() {}

    /**
     * Concurrent map whose entries stay until remove is called, which kick does itself.
     */
    private static final Map<UUID, PlayerData> DATA = new ConcurrentHashMap<>();

    public static PlayerData data(Player p) {
        // computeIfAbsent seeds a record only once per UUID, so lastSafe and the look angles come
        // from wherever the player stood at the first lookup; later calls return the stored record
        // unchanged.
        return DATA.computeIfAbsent(p.getUniqueId(), u -> {
            PlayerData d = new PlayerData();
            d.lastSafe = p.getLocation();
            d.lastYaw = p.getLocation().getYaw();
            d.lastPitch = p.getLocation().getPitch();
            return d;
        });
    }

    public static void remove(UUID u) {
        DATA.remove(u);
    }

    public static boolean exempt(Player p) {
        // Creative and spectator share one switch, while the op exemption is checked on its own.
        if (ACConfig.EXEMPT_CREATIVE && (p.getGameMode() == GameMode.CREATIVE || p.getGameMode() == GameMode.SPECTATOR))
            return true;
        return ACConfig.EXEMPT_OP && p.isOp();
    }

    /** Apply a flag for the given check. Handles VL accrual + enforcement. */
    public static void flag(Player p, String check, double amount, String detail) {
        flag(p, check, amount, detail, false);
    }

    public static void flag(Player p, String check, double amount, String detail, boolean setbackNow) {
        // The check name is lowercased before lookup, so the disabled set must hold lowercase
        // names; a disabled check records nothing at all.
        if (ACConfig.DISABLED_CHECKS.contains(check.toLowerCase())) return;

        PlayerData d = data(p);
        // Scores add up per check name, so two flags of 2.5 on the same check leave 5.0.
        d.vl.merge(check, amount, Double::sum);
        d.flagCount++;
        // The amount is truncated in this text, so +0.9 reads as +0, and only the newest 20
        // entries are kept.
        d.recentFlags.addLast(check + " +" + (int) amount + " (" + detail + ")");
        while (d.recentFlags.size() > 20) d.recentFlags.removeFirst();

        // The sum covers every check's score, so thresholds compare against all checks together
        // rather than the one just flagged.
        double total = total(d);

        if (ACConfig.LOG_TO_CONSOLE) {
            ZenteTor.get().getLogger().warning("[Mythical AC] " + p.getName() + " -> " + check
                    + " (+" + amount + ", vl " + (int) total + ", flags " + d.flagCount + ") " + detail);
        }
        if (ACConfig.ALERT_STAFF) {
            alertStaff(p, check, total);
        }

        // Either the flag counter or the total can trigger a kick, and the early return means a
        // kicked player is never also set back.
        if (d.flagCount >= ACConfig.FLAGS_TO_KICK || total >= ACConfig.KICK_VL) {
            kick(p, check);
            return;
        }

        // setbackNow forces the teleport even while the total is below SETBACK_VL.
        if (setbackNow || total >= ACConfig.SETBACK_VL) {
            setback(p, d);
        }
    }

    /** Teleport the player back to their last safe location. */
    public static void setback(Player p, PlayerData d) {
        if (d.lastSafe == null) return;
        // Sets a deadline 400 ms ahead in the same field that grace and graceReset extend.
        d.setbackUntilMs = System.currentTimeMillis() + 400;
        // Velocity is zeroed first so the player does not keep momentum after arriving.
        p.setVelocity(new Vector(0, 0, 0));
        d.selfTeleport = true; // mark the following teleport as self-initiated
        // A cancelled or failed teleport fires no uncancelled event to clear the marker, so clear it
        // here.
        if (!p.teleport(d.lastSafe)) d.selfTeleport = false;
        // Clearing the speed buffer and hasLast starts movement tracking afresh from the new
        // position.
        d.speedBuffer = 0;
        d.hasLast = false;
    }

    private static void kick(Player p, String check) {
        // The returned count is compared with KICKS_TO_BAN; with KICKS_TO_BAN at 3, the third kick
        // bans instead of kicking.
        int kicks = Punishments.addKick(p.getUniqueId());
        if (ACConfig.BAN_ENABLED && kicks >= ACConfig.KICKS_TO_BAN) {
            // The ban is by name, and the null expiry date makes it permanent.
            Bukkit.getBanList(BanList.Type.NAME).addBan(p.getName(), "Cheating (" + check + ")", (Date) null, "Mythical AC");
            p.kickPlayer("§4§lBANNED §r§cby Mythical AC for cheating (" + check + ")");
            if (ACConfig.LOG_TO_CONSOLE) {
                ZenteTor.get().getLogger().warning("[Mythical AC] BANNED " + p.getName() + " after " + kicks + " kicks (" + check + ")");
            }
        } else {
            p.kickPlayer("§c[Mythical AC] Kicked for cheating: §f" + check + " §7(kick " + kicks + "/" + ACConfig.KICKS_TO_BAN + ")");
            if (ACConfig.LOG_TO_CONSOLE) {
                ZenteTor.get().getLogger().warning("[Mythical AC] KICKED " + p.getName() + " (" + check + ") — kick " + kicks + "/" + ACConfig.KICKS_TO_BAN);
            }
        }
        // Dropping the record wipes scores and the flag counter, so a rejoining player starts at
        // zero while the kick count held by Punishments is unaffected.
        remove(p.getUniqueId());
    }

    /** Force a grace period. */
    public static void grace(Player p, int ms) {
        // Math.max keeps any later existing deadline, so a shorter grace never cuts one short.
        data(p).setbackUntilMs = Math.max(data(p).setbackUntilMs, System.currentTimeMillis() + ms);
    }

    /** Grace + clear movement baselines and buffers. */
    public static void graceReset(Player p, int ms) {
        PlayerData d = data(p);
        d.hasLast = false;
        d.airTicks = 0;
        d.ladderBuffer = 0;
        d.webBuffer = 0;
        d.spiderBuffer = 0;
        d.stepBuffer = 0;
        d.phaseBuffer = 0;
        d.groundBuffer = 0;
        d.speedBuffer = 0;
        // Same rule as grace: the deadline only moves later.
        d.setbackUntilMs = Math.max(d.setbackUntilMs, System.currentTimeMillis() + ms);
    }

    /** Set a grace deadline meant to last until the player is next on the ground, capped at capMs. */
    public static void graceUntilGround(Player p, int capMs) {
        // Unlike grace, this overwrites the earlier deadline, even one that ends later.
        data(p).graceUntilGroundMs = System.currentTimeMillis() + capMs;
    }

    /** Decay VL values over elapsed time. Safe to call often. */
    public static void decay(PlayerData d) {
        long now = System.currentTimeMillis();
        // Leniency: the flag count drops by one every 20 seconds, so rare,
        // isolated false flags don't accumulate into a kick over time.
        if (now - d.lastFlagDecayMs > 20_000) {
            // The timer restarts even when the counter is already zero.
            if (d.flagCount > 0) d.flagCount--;
            d.lastFlagDecayMs = now;
        }

        // Scores decay at most once a second, by the full elapsed time; after 2.5 s with
        // VL_DECAY_PER_SEC of 1, each score drops by 2.5.
        if (now - d.lastDecayMs < 1000) return;
        double dec = ACConfig.VL_DECAY_PER_SEC * ((now - d.lastDecayMs) / 1000.0);
        d.lastDecayMs = now;
        // Scores stop at zero, and their entries stay in the map.
        d.vl.replaceAll((k, v) -> Math.max(0, v - dec));
    }

    private static double total(PlayerData d) {
        double t = 0;
        for (double v : d.vl.values()) t += v;
        return t;
    }

    /**
     * Prediction-engine observation. This never cancels, sets back, or adds
     * VL; it only logs and alerts staff.
     */
    public static void notice(Player p, String check, String detail) {
        if (ACConfig.LOG_TO_CONSOLE) {
            ZenteTor.get().getLogger().info("[Mythical AC][observe] " + p.getName() + " -> " + check + " " + detail);
        }
        // Console logging above runs whether or not staff alerts are on.
        if (!ACConfig.ALERT_STAFF) return;
        Component msg = Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("Mythical AC", NamedTextColor.RED))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                .append(Component.text(p.getName(), NamedTextColor.WHITE))
                .append(Component.text(" » ", NamedTextColor.GRAY))
                .append(Component.text(check, NamedTextColor.AQUA))
                .append(Component.text(" [observe] ", NamedTextColor.DARK_AQUA))
                .append(Component.text(detail, NamedTextColor.DARK_GRAY))
                .hoverEvent(HoverEvent.showText(Component.text("Prediction engine (not enforcing). Tune, then set PREDICTION_ENFORCE=true.")));
        // Only online players holding zentetor.admin receive the message.
        for (Player op : Bukkit.getOnlinePlayers()) {
            if (op.hasPermission("zentetor.admin")) op.sendMessage(msg);
        }
    }

    private static void alertStaff(Player p, String check, double total) {
        // The score shown is truncated, and clicking the alert runs the history command for the
        // flagged player.
        Component msg = Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("Mythical AC", NamedTextColor.RED))
                .append(Component.text("] ", NamedTextColor.DARK_GRAY))
                .append(Component.text(p.getName(), NamedTextColor.WHITE))
                .append(Component.text(" » ", NamedTextColor.GRAY))
                .append(Component.text(check, NamedTextColor.YELLOW))
                .append(Component.text(" (vl " + (int) total + ")", NamedTextColor.DARK_GRAY))
                .hoverEvent(HoverEvent.showText(Component.text("Click for " + p.getName() + "'s violation history")))
                .clickEvent(ClickEvent.runCommand("/mac history " + p.getName()));
        for (Player op : Bukkit.getOnlinePlayers()) {
            if (op.hasPermission("zentetor.admin")) op.sendMessage(msg);
        }
    }
}
