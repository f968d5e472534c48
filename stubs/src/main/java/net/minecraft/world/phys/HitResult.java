// Stand-in for net.minecraft.world.phys.HitResult: what a clip found, and where.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type { MISS, BLOCK }

    private final Type type;
    private final Vec3 location;

    protected HitResult(Type type, Vec3 location) { this.type = type; this.location = location; }

    public Type getType() { return type; }

    public Vec3 getLocation() { return location; }
}
