package com.zentetor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;

/**
 * Per-player state shared by checks and commands, held in public fields with no synchronization.
 */
public class PlayerData {
    public double lastX, lastY, lastZ; public boolean hasLast;

    // last safe position
    public Location lastSafe;

    // movement physics state
    public int airTicks; public double highestAirY; public double takeoffY = 0; public boolean wasOnGround = true;
    public boolean wasPassenger; // riding an entity on the last move
    public int speedBuffer, groundBuffer, phaseBuffer, stepBuffer, spiderBuffer, webBuffer, ladderBuffer, noSlowBuffer, blinkBuffer, invMoveBuffer, flyBuffer;
    public int containerOpenTicks;   // ticks since an inventory was last open
    public int riseTicks, ticksSinceLevit;
    public boolean selfTeleport;     // next move is a server/plugin teleport
    public long phaseGraceUntilMs;
    public long graceUntilGroundMs;

    // context timers (all "ticks since"; 999 = never)
    public int ticksSinceLiquid = 999, ticksSinceElytra = 999, ticksSinceBounce = 999;
    public boolean wasOffhandTotem; public int lastHotbarTotems; // totem pop detection

    // look-snap check (aimassist)
    public float lastYaw, lastPitch; public int snapBuffer;

    // combat sliding windows
    public final Deque<Long> attackTimes = new ArrayDeque<>();
    /**
     * Each deque holds event times in milliseconds for a sliding window.
     */
    public final Deque<Long> breakTimes  = new ArrayDeque<>();
    public final Deque<Long> placeTimes  = new ArrayDeque<>();
    public final Deque<int[]> recentTargets = new ArrayDeque<>();

    // scoring
    public final Map<String, Double> vl = new HashMap<>();
    public final Deque<String> recentFlags = new ArrayDeque<>(); // recent flag messages, shown by /mac history
    /**
     * Shown by /mac top and /mac info next to the vl totals.
     */
    public int flagCount;
    /**
     * Both decay clocks start when this object is created, so the first decay interval counts from
     * then.
     */
    public long lastFlagDecayMs = System.currentTimeMillis();
    public long lastDecayMs = System.currentTimeMillis();
    public long setbackUntilMs;
}
