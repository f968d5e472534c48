// Stand-in for net.minecraft.world.level.Level: collision and block clipping in a world.
package net.minecraft.world.level;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.bukkit.World;
import org.bukkit.util.Vector;

public class Level {
    private final World world;

    public Level(World world) { this.world = world; }

    /** True when no solid block overlaps the box. */
    public boolean noCollision(AABB b) { return !world.collides(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }

    /** The first solid block between the two points, else a miss at the end point. */
    public BlockHitResult clip(ClipContext c) {
        Vector from = new Vector(c.from.x, c.from.y, c.from.z);
        Vector dir = new Vector(c.to.x, c.to.y, c.to.z).subtract(from);
        Vector hit = dir.lengthSquared() == 0 ? null : world.traceSolid(from, dir, dir.length());
        return hit == null ? new BlockHitResult(HitResult.Type.MISS, c.to)
                : new BlockHitResult(HitResult.Type.BLOCK, new Vec3(hit.getX(), hit.getY(), hit.getZ()));
    }
}
