// Stand-in for net.minecraft.server.level.ServerPlayer: the server's view of a player.
package net.minecraft.server.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class ServerPlayer {
    private final Player player;

    public ServerPlayer(Player player) { this.player = player; }

    public AABB getBoundingBox() {
        BoundingBox b = player.getBoundingBox();
        return new AABB(b.getMinX(), b.getMinY(), b.getMinZ(), b.getMaxX(), b.getMaxY(), b.getMaxZ());
    }

    /**
     * Builds a new Level on each call, where the server returns the player's one level.
     */
    public Level level() { return new Level(player.getWorld()); }

    public boolean onGround() { return player.isOnGround(); }

    public Vec3 getDeltaMovement() {
        Vector m = player.getMovement();
        return new Vec3(m.getX(), m.getY(), m.getZ());
    }
}
