package com.zentetor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All tunable detection variables.
 */
public final class ACConfig {
    /**
     * Holds only static settings and is never instantiated.
     */
    private ACConfig() {}

    // ---- Movement ----------------------------------------------------------
    public static double MAX_HORIZONTAL_SPEED = 0.35;   // b/t ceiling
    public static int    SPEED_BUFFER_TRIGGER = 6;      // sustained overspeed before flagging
    public static double BLINK_SPEED          = 3.0;    // single-move teleport-step (b/t)
    public static int    MAX_AIR_TICKS        = 20;     // hover beyond this while airborne
    public static double HIGHJUMP_PEAK        = 1.6;    // absurd upward displacement

    // ---- Vehicle -----------------------------------------------------------
    /** Blink (teleport-step) threshold for vehicles. */
    public static double VEHICLE_BLINK = 5.0;
    /** Blink (teleport-step) threshold for boats. */
    public static double BOAT_BLINK = 2.5;
    /** Boat horizontal speed (land). */
    public static double BOAT_MAX_SPEED = 0.55;
    /** Boat horizontal speed on ice. */
    public static double BOAT_MAX_SPEED_ICE = 1.2;
    /** Airborne ticks a boat can hang (fly) before flagging. */
    public static int BOAT_AIR_TICKS = 8;

    // ---- Combat ------------------------------------------------------------
    public static double MAX_REACH           = 3.5;
    /**
     * Compared in degrees with the angle between the look direction and the target box centre. The
     * range is 0 to 180.
     */
    public static double MAX_ATTACK_ANGLE    = 85.0;    // deg off the look vector
    /**
     * Attacks are counted over the last 1000 ms and cancelled when the count exceeds this, so 18.0
     * allows 18 per second.
     */
    public static double MAX_CPS             = 18.0;

    // ---- Targeting ---------------------------------------------------------
    public static double MAX_BLOCK_REACH     = 5.5;     // block reach
    /**
     * Breaks use the same sliding 1000 ms window, so the 31st break within one second is
     * cancelled.
     */
    public static int    MAX_BREAKS_PER_SEC  = 30;      // break rate ceiling
    /**
     * Compared with hypot(yaw change wrapped to ±180, pitch change) since the stored last yaw and
     * pitch.
     */
    public static double AIM_SNAP_DEG        = 30.0;    // per-sample yaw+pitch delta
    /**
     * Values above 90 accept blocks slightly behind the plane the player faces.
     */
    public static double MAX_PLACE_ANGLE     = 100.0;
    /**
     * The 13th placement within any 1000 ms is cancelled.
     */
    public static int    MAX_PLACES_PER_SEC  = 12;

    // ---- Escalation --------------------------------------------------------
    public static double SETBACK_VL          = 6.0;
    public static double KICK_VL             = 30.0;
    public static int    FLAGS_TO_KICK       = 8;
    /** Kicks before a ban. Controlled by {@link #BAN_ENABLED}. */
    public static int    KICKS_TO_BAN        = 3;
    public static boolean BAN_ENABLED        = true;
    public static double  VL_DECAY_PER_SEC   = 2.0;

    // ---- Anti-Rubberband ---------------------------------------------------
    /** Strict (fail-closed) rubberband handling. */
    public static boolean STRICT_RUBBERBAND  = true;

    // ---- Exemptions --------------------------------------------------------
    public static boolean EXEMPT_CREATIVE    = true;
    public static boolean EXEMPT_OP          = false;

    // ---- Logging -----------------------------------------------------------
    public static boolean LOG_TO_CONSOLE     = true;
    public static boolean ALERT_STAFF        = true;

    // ---- Anti-Xray: fake ores (client side) --------------------------------
    public static boolean FAKE_ORES_ENABLED  = true;
    /** Hide buried real ores/storage behind host rock. */
    public static boolean HIDE_REAL_ENABLED  = true;
    /**
     * Scatter columns are picked within ±radius on x and z, and no deeper than radius below the
     * player's feet. Must not be negative, because a negative value makes Random.nextInt throw.
     */
    public static int    FAKE_ORE_RADIUS     = 40;   // scatter distance
    /**
     * Once a player's ghost count reaches this, neither pass adds ghosts for them until some
     * revert.
     */
    public static int    FAKE_ORE_MAX        = 4000; // per-player ghost cap
    /**
     * A pass stops after 400 random tries, so fewer than this may land.
     */
    public static int    FAKE_ORES_PER_PASS  = 80;   // scatter placements each pass
    /**
     * Counted in runs of a timer that fires every tick. Values below 1 act as 1. Reverting still
     * runs every tick.
     */
    public static int    FAKE_ORE_INTERVAL   = 4;    // ticks between refills
    /**
     * Expiry is the send time plus this value.
     */
    public static long   FAKE_ORE_TTL_MS     = 45000;// despawn at this age
    /**
     * Ghosts revert at a distance strictly below this. Hide-real skips blocks at or below it.
     */
    public static int    FAKE_REVEAL_DIST    = 6;    // ghosts collapse when within this many blocks

    /** Movement-prediction lane. */
    public static boolean PREDICTION_ENABLED = false;
    public static boolean PREDICTION_ENFORCE = false;
    public static double  PREDICTION_VL      = 3.0;
    /** Sustained impossible-speed buffer before flagging. */
    public static int     PREDICTION_SPEED_BUFFER = 8;
    /** Sustained fly buffer before flagging. */
    public static int     PREDICTION_FLY_BUFFER   = 6;

    // ---- Lag / entity & tile-entity monitor --------------------------------
    public static boolean LAG_MONITOR_ENABLED = true;
    public static int     LAG_SCAN_SECONDS    = 8;      // scan cadence
    public static int     ENTITY_WATCH        = 50;     // per-chunk watch threshold
    public static int     ENTITY_SPIKE_DELTA  = 250;    // entity count to alert on
    public static double  TPS_ALERT           = 16.0;   // alert when TPS falls below this
    /** Automatically limit items per chunk. */
    public static boolean AUTOLIMIT_ITEMS     = false;
    public static int     MAX_ITEMS_PER_CHUNK = 300;
    /** Hopper thresholds. */
    public static int     HOPPER_WATCH        = 40;     // alert chunk beyond this many hoppers
    public static int     HOPPER_SCAN_BUDGET  = 300;    // max hoppers examined per cycle

    // ---- Disabled checks (mutable live set) --------------------------------
    public static final Set<String> DISABLED_CHECKS =
            ConcurrentHashMap.newKeySet();
}
