package com.zentetor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Server-side movement checks evaluated every tick. Most checks are buffered so a flag requires
 * sustained suspicion rather than a single odd move. Liquid, ice, slime/bed bounce,
 * levitation/slow-falling, flying, elytra and riptide states are exempted or given extra grace
 * before any fly/no-fall/high-jump judgement. The {@code STRICT_RUBBERBAND} setting is passed
 * along with each movement flag.
 */
public final class MovementChecks {

    private MovementChecks() {}

    /** Runs every server tick over all online players. */
    public static void start(ZenteTor plugin) {
        // Starts one tick after enabling and repeats every tick on the main server thread. Each
        // check below therefore measures per-tick movement, and tick counts convert at 20 per
        // second.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) tick(p);
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private static void tick(Player p) {
        PlayerData d = ViolationManager.data(p);
        Location loc = p.getLocation();

        // Exempt or dead players are re-baselined every tick, so the first live tick measures from
        // the current spot rather than from a stale position. This returns before decay, so
        // violation levels hold while exempt.
        if (ViolationManager.exempt(p) || p.isDead()) {
            resync(p, d, loc);
            return;
        }
        ViolationManager.decay(d);
        // The first tick only records a baseline, which makes this tick's deltas zero.
        if (!d.hasLast) {
            d.lastX = loc.getX();
            d.lastY = loc.getY();
            d.lastZ = loc.getZ();
            d.hasLast = true;
            d.lastSafe = loc.clone();
        }

        // Riding: check the mount's movement instead of the player's.
        if (p.isInsideVehicle()) {
            // While riding, last* tracks the mount's position, not the player's.
            checkVehicle(p, d, loc);
            d.wasPassenger = true;
            d.lastYaw = loc.getYaw();
            d.lastPitch = loc.getPitch();
            return;
        }
        if (d.wasPassenger) {
            d.wasPassenger = false;        // just dismounted — resync and arm a setback grace
            // Forces a fresh baseline on the next tick. This tick's deltas still measure from the
            // mount's last position, and the 500 ms grace covers that.
            d.hasLast = false;
            d.setbackUntilMs = System.currentTimeMillis() + 500L;
        }

        boolean grace = System.currentTimeMillis() < d.setbackUntilMs;
        boolean strict = ACConfig.STRICT_RUBBERBAND;
        double dx = loc.getX() - d.lastX;
        double dy = loc.getY() - d.lastY;
        double dz = loc.getZ() - d.lastZ;
        double horiz = Math.sqrt(dx * dx + dz * dz);

        ServerPlayer nms = ((CraftPlayer) p).getHandle();
        // Besides the NMS ground flag, probe collision in a thin box just below the feet
        // (catches slabs, carpets and snow layers).
        AABB gb = nms.getBoundingBox();
        // The box is inset 0.001 on each side so that standing flush against a wall does not count
        // as ground. It reaches 0.03 below the feet.
        boolean collisionGround = !nms.level().noCollision(new AABB(
                gb.minX + 0.001, gb.minY - 0.03, gb.minZ + 0.001,
                gb.maxX - 0.001, gb.minY, gb.maxZ - 0.001));
        boolean onGround = nms.onGround() || collisionGround;

        // Grace that lasts until the player lands or the deadline passes.
        if (d.graceUntilGroundMs > 0) {
            // A value of 0 means no pending grace. Landing or passing the deadline clears it
            // permanently.
            if (onGround || System.currentTimeMillis() > d.graceUntilGroundMs) d.graceUntilGroundMs = 0;
            else grace = true;
        }

        // For example, 100 ms ping gives 0.15, and the value caps at 0.4 from about 267 ms. Only
        // Step uses it.
        double lagTol = Math.min(0.4, p.getPing() * 0.0015);
        World w = loc.getWorld();

        boolean elytra = p.isGliding();
        boolean riptide = safeRiptide(p);
        boolean climb = onClimbable(loc);
        boolean fluid = inLiquid(loc);
        boolean levit = p.hasPotionEffect(PotionEffectType.LEVITATION);
        boolean slowf = p.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        boolean creativeFly = p.isFlying();

        // Tick counters since the last liquid/elytra/levitation state so edges aren't flagged.
        if (fluid) d.ticksSinceLiquid = 0; else d.ticksSinceLiquid++;
        if (elytra || riptide) d.ticksSinceElytra = 0; else d.ticksSinceElytra++;
        if (levit) d.ticksSinceLevit = 0; else d.ticksSinceLevit++;
        // 12 ticks is 0.6 s. resync zeroes ticksSinceLiquid and ticksSinceElytra, so the
        // recent-liquid and recent-elytra exemptions also cover the ticks after a resync.
        boolean recentLiquid = d.ticksSinceLiquid < 12;
        boolean recentLevit = d.ticksSinceLevit < 20;
        // Keep exempting recent elytra flight while the player is still coasting fast.
        double moveSpeed = Math.sqrt(horiz * horiz + dy * dy);
        // Exemption lasts up to 60 ticks (3 s) after gliding, but only while the move exceeds 0.5
        // blocks per tick.
        boolean coasting = d.ticksSinceElytra < 60 && moveSpeed > 0.5;
        boolean recentElytra = d.ticksSinceElytra < 15 || coasting;
        boolean allowVert = elytra || riptide || climb || fluid || levit || recentLevit
                || slowf || creativeFly || recentElytra;

        // Probes the block 0.2 below the feet, i.e. the block being stood on.
        boolean ice = isIce(w, loc.getX(), loc.getY() - 0.2, loc.getZ());
        boolean onFire = p.getFireTicks() > 0;

        // ---------- Speed / Blink (horizontal) ----------
        if (!grace && !elytra && !riptide && !creativeFly && !recentElytra) {
            boolean sprinting = p.isSprinting();
            // For example, plain walking allows 0.24 + 0.05 = 0.29. Sprinting with Speed II adds
            // 0.062 × 2 × 1.5 = 0.186 on top of the configured sprint limit.
            double allowed = p.isSneaking() ? 0.14 : (sprinting ? ACConfig.MAX_HORIZONTAL_SPEED : 0.24);
            if (!onGround && d.airTicks <= 6) allowed += 0.08;          // early airborne ticks of a jump
            if (p.hasPotionEffect(PotionEffectType.SPEED))
                allowed += 0.062 * (p.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1)
                         * (sprinting ? 1.5 : 1.0);
            if (fluid || recentLiquid) allowed += 0.22;                 // in or just out of liquid
            if (ice) allowed += 0.35;
            allowed += 0.05;                                            // general tolerance

            // Blink-sized moves skip the Speed buffer entirely and reset it, so one jump is never
            // counted by both checks.
            if (horiz > ACConfig.BLINK_SPEED) {
                // Needs two consecutive over-limit ticks before flagging.
                if (++d.blinkBuffer >= 2)
                    ViolationManager.flag(p, "Blink", 5.0, fmt(horiz) + " blk/tick", strict);
                d.speedBuffer = 0;
            } else {
                d.blinkBuffer = 0;
                if (horiz > allowed) {
                    if (++d.speedBuffer >= ACConfig.SPEED_BUFFER_TRIGGER)
                        ViolationManager.flag(p, "Speed", 3.0,
                                "h=" + fmt(horiz), strict);
                } else {
                    d.speedBuffer = Math.max(0, d.speedBuffer - 2); // forgive faster than we punish
                }
            }
        }

        // Detect takeoff from slime/bed (legit bounce) before updating onGround.
        if (d.wasOnGround && !onGround) {
            d.takeoffY = d.lastY;
            if (bouncy(w, d)) d.ticksSinceBounce = 0;
        }
        // Setting 999 while grounded makes landing end the bounce exemption. In the air, the
        // exemption lasts 30 ticks after takeoff.
        if (onGround) { d.airTicks = 0; d.highestAirY = loc.getY(); d.ticksSinceBounce = 999; }
        else { d.airTicks++; if (loc.getY() > d.highestAirY) d.highestAirY = loc.getY(); d.ticksSinceBounce++; }
        boolean recentBounce = d.ticksSinceBounce < 30;

        // ---------- Fly ----------
        if (!grace && !allowVert && !recentLiquid && !recentBounce && !onGround && !onFire) {
            double groundDist = distToGround(nms);
            if (dy > 0.05) d.riseTicks++; else d.riseTicks = 0;
            // far above ground with almost no vertical movement
            boolean hovering = groundDist > 2.5 && dy > -0.04 && dy < 0.1;
            if (hovering) {
                if (++d.flyBuffer >= 8) ViolationManager.flag(p, "Fly", 3.0,
                        "hover " + fmt(groundDist) + " above ground dy=" + fmt(dy), strict);
            } else if (groundDist > 2.5 && d.riseTicks > 12) {
                ViolationManager.flag(p, "Fly", 3.0, "ascend " + d.riseTicks + "t dy=" + fmt(dy), strict); // sustained ascent far above ground
            } else {
                d.flyBuffer = Math.max(0, d.flyBuffer - 2);
            }
        } else {
            d.flyBuffer = 0; d.riseTicks = 0;
        }

        // ---------- High-jump / vertical-launch ----------
        // The upward velocity at takeoff is the signal; use the smaller of the observed dy and
        // the server-side velocity.
        double launchV = Math.min(dy, nms.getDeltaMovement().y);
        if (!grace && d.wasOnGround && !onGround && !allowVert && !recentBounce && !onFire
                && !p.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                && launchV > 0.55 && launchV < 2.0)
            ViolationManager.flag(p, "HighJump", 3.0, "launch=" + fmt(launchV), strict);

        // ---------- Step ----------
        // Large upward move while staying on ground and travelling horizontally.
        if (!grace && d.wasOnGround && onGround && !recentLiquid && !ice && dy > 0.63 + lagTol && horiz > 0.08)
            ViolationManager.flag(p, "Step", 3.0, "dy=" + fmt(dy), strict);

        // ---------- Spider ----------
        // Rising mid-air next to a solid wall; flags once the buffer reaches 2.
        boolean wallContact = !grace && !onGround && !climb && !allowVert && !recentLiquid
                && !p.isSneaking() && dy > 0.08 && d.airTicks > 6 && horizontalTouch(w, loc);
        if (wallContact) {
            if (++d.spiderBuffer >= 2) ViolationManager.flag(p, "Spider", 3.0, "wall-climb", strict);
        } else d.spiderBuffer = Math.max(0, d.spiderBuffer - 1);

        // ---------- NoWeb ----------
        if (!grace && !recentLiquid) {
            // Checks both the feet block and the head block.
            boolean web = block(w, loc.getX(), loc.getY(), loc.getZ()) == Material.COBWEB
                    || block(w, loc.getX(), loc.getY() + 1, loc.getZ()) == Material.COBWEB;
            if (web && horiz > 0.11) {
                if (++d.webBuffer >= 4) ViolationManager.flag(p, "NoWeb", 2.0, "h=" + fmt(horiz), strict);
            } else d.webBuffer = Math.max(0, d.webBuffer - 1);
        }

        // ---------- Fastladder ----------
        if (!grace && climb && !onGround && Math.abs(dy) > 0.2) {
            if (++d.ladderBuffer >= 4) ViolationManager.flag(p, "Fastladder", 2.0, "dy=" + fmt(dy), strict);
        } else d.ladderBuffer = Math.max(0, d.ladderBuffer - 1);

        // ---------- NoSlow (eating/blocking) ----------
        // On ground with the hand raised the player should move slowly.
        if (!grace && p.isHandRaised() && onGround && !recentLiquid && !ice) {
            if (horiz > 0.16) {
                if (++d.noSlowBuffer >= 6) ViolationManager.flag(p, "NoSlow", 2.0, "h=" + fmt(horiz), strict);
            } else d.noSlowBuffer = Math.max(0, d.noSlowBuffer - 1);
        } else d.noSlowBuffer = 0;

        // ---------- NoFall / AirJump grounding validation ----------
        // Claiming ground while far above the actual top surface = no-fall or mid-air ground spoof.
        if (!grace && onGround && !allowVert && !recentLiquid) {
            // distToGround steps by 0.25, so a value above 0.5 means the probes at 0, 0.25 and 0.5
            // all found nothing.
            double distGround = distToGround(nms);
            if (distGround > 0.5) {
                if (++d.groundBuffer >= 5)
                    ViolationManager.flag(p, "NoFall", 3.0, "onGround, ground far below", strict);
            } else d.groundBuffer = 0;
        } else d.groundBuffer = 0;

        // ---------- Phase (no-clip) ----------
        // A ray at body height from the last to the new position hits a block well before the
        // new position, or the shrunken hitbox overlaps blocks while moving.
        boolean benignTeleport = creativeFly || elytra || riptide || recentElytra
                || System.currentTimeMillis() <= d.phaseGraceUntilMs;
        if (!grace && !benignTeleport) {
            boolean inside = false, crossed = false;
            // The ray runs only for moderate moves. Larger moves are left to Speed and Blink.
            if (horiz > 0.08 && horiz < 0.45 && Math.abs(dy) < 1.0) {
                Vec3 from = new Vec3(d.lastX, d.lastY + 0.9, d.lastZ);
                Vec3 to = new Vec3(loc.getX(), loc.getY() + 0.9, loc.getZ());
                BlockHitResult hit = nms.level().clip(new ClipContext(from, to,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, nms));
                // This compares squared distances. For a 0.3-block move, 0.09 − 0.04 = 0.05, so
                // the hit must be closer than about 0.22 blocks to the start.
                crossed = hit.getType() == HitResult.Type.BLOCK
                        && hit.getLocation().distanceToSqr(from) < to.distanceToSqr(from) - 0.04;
            }
            if (horiz > 0.1) // deflated box ignores merely touching block edges
                inside = !nms.level().noCollision(nms.getBoundingBox().deflate(0.15));
            if (crossed) {
                // Both cases share phaseBuffer. A wall crossing flags from 2, while overlap alone
                // needs 4.
                if (++d.phaseBuffer >= 2) ViolationManager.flag(p, "Phase", 4.0, "through wall", strict);
            } else if (inside) {
                if (++d.phaseBuffer >= 4) ViolationManager.flag(p, "Phase", 4.0, "in block", strict);
            } else d.phaseBuffer = Math.max(0, d.phaseBuffer - 1);
        }

        // ---------- InventoryMove ----------
        // A non-player inventory window open while the player keeps moving.
        InventoryType invType = p.getOpenInventory().getType();
        // CRAFTING is the type reported for the player's own inventory view, which also applies
        // when nothing else is open.
        boolean containerOpen = invType != InventoryType.CRAFTING && invType != InventoryType.PLAYER
                && invType != InventoryType.CREATIVE;
        if (containerOpen) d.containerOpenTicks++; else d.containerOpenTicks = 0;
        // The first 12 ticks (0.6 s) of an open container are ignored.
        if (!grace && containerOpen && d.containerOpenTicks > 12 && horiz > 0.13) {
            if (++d.invMoveBuffer >= 5) {
                ViolationManager.flag(p, "InventoryMove", 3.0, "moving with container open", strict);
            }
        } else d.invMoveBuffer = Math.max(0, d.invMoveBuffer - 1);

        // ---------- AutoTotem ----------
        // A totem appears in the off-hand while moving without any hotbar totem being used up.
        {
            boolean offhandTotem = p.getInventory().getItemInOffHand().getType() == Material.TOTEM_OF_UNDYING;
            int hotbarTotems = 0;
            for (int i = 0; i < 9; i++) {
                ItemStack it = p.getInventory().getItem(i);
                if (it != null && it.getType() == Material.TOTEM_OF_UNDYING) hotbarTotems++;
            }
            // Fires only on the tick the off-hand changes to a totem while the hotbar totem count
            // did not drop.
            if (!grace && offhandTotem && !d.wasOffhandTotem
                    && hotbarTotems >= d.lastHotbarTotems && horiz > 0.08)
                ViolationManager.flag(p, "AutoTotem", 3.0, "re-totem from inventory while moving");
            // Must be stored after the comparison, otherwise the transition is never seen.
            d.wasOffhandTotem = offhandTotem;
            d.lastHotbarTotems = hotbarTotems;
        }

        // The setback point advances only while no grounding, phase or speed suspicion is pending.
        if (onGround && d.groundBuffer == 0 && d.phaseBuffer == 0 && d.speedBuffer < ACConfig.SPEED_BUFFER_TRIGGER)
            d.lastSafe = loc.clone();
        // Early returns skip this step. The vehicle path keeps last* on the mount instead.
        d.lastX = loc.getX(); d.lastY = loc.getY(); d.lastZ = loc.getZ();
        d.wasOnGround = onGround;
        d.lastYaw = loc.getYaw(); d.lastPitch = loc.getPitch();
    }

    /** Mount checks: vehicle blink, boat fly and boat speed. */
    private static void checkVehicle(Player p, PlayerData d, Location loc) {
        Entity v = p.getVehicle();
        // With no vehicle, last* is left unchanged.
        if (v == null) return;
        Location vp = v.getLocation();
        if (!d.hasLast) { d.lastX = vp.getX(); d.lastY = vp.getY(); d.lastZ = vp.getZ(); d.hasLast = true; }

        boolean grace = System.currentTimeMillis() < d.setbackUntilMs;
        double dx = vp.getX() - d.lastX, dy = vp.getY() - d.lastY, dz = vp.getZ() - d.lastZ;
        double vhoriz = Math.sqrt(dx * dx + dz * dz);

        if (!grace) {
            boolean boat = v instanceof Boat;
            double blink = boat ? ACConfig.BOAT_BLINK : ACConfig.VEHICLE_BLINK;
            if (vhoriz > blink) {
                // Ejection happens before flagging, and vehicle flags always pass strict as true.
                v.eject();
                ViolationManager.flag(p, boat ? "BoatSpeed" : "Blink", 5.0, "vehicle " + fmt(vhoriz), true);
            } else if (boat) {
                boolean support = inLiquid(vp) || v.isOnGround();
                if (!support) {
                    // Shares airTicks with the on-foot checks, which reset it on landing or
                    // resync.
                    d.airTicks++;
                    // Flags only while the boat is not falling faster than 0.05 per tick.
                    if (d.airTicks > ACConfig.BOAT_AIR_TICKS && dy >= -0.05) {
                        v.eject();
                        ViolationManager.flag(p, "BoatFly", 4.0, "air=" + d.airTicks, true);
                    }
                } else d.airTicks = 0;
                double bmax = isIce(vp.getWorld(), vp.getX(), vp.getY() - 0.2, vp.getZ())
                        ? ACConfig.BOAT_MAX_SPEED_ICE : ACConfig.BOAT_MAX_SPEED;
                if (vhoriz > bmax + 0.1) {
                    // Shares speedBuffer with on-foot Speed, which is why the clearing below
                    // leaves it alone.
                    if (++d.speedBuffer >= 3) ViolationManager.flag(p, "BoatSpeed", 3.0, fmt(vhoriz), true);
                } else d.speedBuffer = Math.max(0, d.speedBuffer - 2);
            }
        }

        // clear on-foot buffers while riding
        d.invMoveBuffer = 0; d.noSlowBuffer = 0; d.phaseBuffer = 0; d.groundBuffer = 0;
        d.ladderBuffer = 0; d.webBuffer = 0; d.spiderBuffer = 0; d.stepBuffer = 0;

        d.lastX = vp.getX(); d.lastY = vp.getY(); d.lastZ = vp.getZ();
    }

    private static void resync(Player p, PlayerData d, Location loc) {
        d.lastX = loc.getX(); d.lastY = loc.getY(); d.lastZ = loc.getZ(); d.hasLast = true;
        d.wasOnGround = p.isOnGround(); d.airTicks = 0;
        d.wasPassenger = p.isInsideVehicle();
        d.ladderBuffer = 0; d.webBuffer = 0; d.spiderBuffer = 0; d.stepBuffer = 0;
        d.phaseBuffer = 0; d.groundBuffer = 0; d.speedBuffer = 0;
        // Zero here means "just left", which grants the recent-liquid and recent-elytra
        // exemptions.
        d.ticksSinceLiquid = 0; d.ticksSinceElytra = 0;
        d.setbackUntilMs = System.currentTimeMillis() + 500L; // short grace after a resync
        d.lastYaw = loc.getYaw(); d.lastPitch = loc.getPitch();
    }

    // ---------------- helpers ----------------

    private static boolean safeRiptide(Player p) {
        // Any error, including the method being absent from the server API, counts as not
        // riptiding.
        try { return p.isRiptiding(); } catch (Throwable t) { return false; }
    }

    private static Material block(World w, double x, double y, double z) {
        // Uses floor rather than a cast because a cast truncates toward zero. For example, x =
        // −0.5 must map to block −1, not 0.
        return w.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).getType();
    }

    private static boolean solid(World w, double x, double y, double z) {
        return !w.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)).isPassable();
    }

    private static boolean inLiquid(Location l) {
        Material m = l.getBlock().getType();
        return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
    }

    private static boolean onClimbable(Location l) {
        Material m = l.getBlock().getType();
        return m == Material.LADDER || m == Material.VINE || m == Material.SCAFFOLDING
                || m == Material.WEEPING_VINES || m == Material.TWISTING_VINES;
    }

    private static boolean isIce(World w, double x, double y, double z) {
        Material m = block(w, x, y, z);
        return m == Material.ICE || m == Material.PACKED_ICE || m == Material.BLUE_ICE
                || m == Material.FROSTED_ICE;
    }

    private static boolean horizontalTouch(World w, Location l) {
        // Probes at body height, 0.35 out from the centre, which is just past the 0.3 half-width
        // of the hitbox.
        double x = l.getX(), y = l.getY() + 0.9, z = l.getZ();
        return solid(w, x + 0.35, y, z) || solid(w, x - 0.35, y, z)
                || solid(w, x, y, z + 0.35) || solid(w, x, y, z - 0.35);
    }

    private static boolean bouncy(World w, PlayerData d) {
        Material m = block(w, d.lastX, d.takeoffY - 0.2, d.lastZ);
        // The suffix matches every bed colour.
        return m == Material.SLIME_BLOCK || m.name().endsWith("_BED");
    }

    /**
     * Distance from the player's feet down to the first collidable surface, probed in 0.25-block
     * steps up to 5 blocks using the world collision shapes. Returns 6.0 if nothing is found.
     */
    private static double distToGround(ServerPlayer nms) {
        AABB bb = nms.getBoundingBox();
        double x1 = bb.minX + 0.001, x2 = bb.maxX - 0.001;  // slight inset from the hitbox sides
        double z1 = bb.minZ + 0.001, z2 = bb.maxZ - 0.001;
        // Runs 21 probes from 0 to 5.0. 0.25 is exact in binary, so the 5.0 step is reached.
        for (double d = 0; d <= 5.0; d += 0.25) {
            AABB probe = new AABB(x1, bb.minY - d - 0.05, z1,  // thin slab d blocks below the feet
                                  x2, bb.minY - d, z2);
            if (!nms.level().noCollision(probe)) return d;
        }
        // Beyond the probed range, callers' thresholds of 0.5 and 2.5 are both exceeded.
        return 6.0;
    }

    private static String fmt(double v) { return String.format("%.2f", v); }
}
