// Stand-in for org.bukkit.util.Vector: a mutable 3D vector.
package org.bukkit.util;

/**
 * Equality here is object identity, while Bukkit's Vector compares coordinates within a small
 * tolerance.
 */
public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector subtract(Vector o) {
        x -= o.x; y -= o.y; z -= o.z;
        return this;
    }

    public double dot(Vector o) { return x * o.x + y * o.y + z * o.z; }

    public double lengthSquared() { return dot(this); }

    public double length() { return Math.sqrt(lengthSquared()); }

    public Vector normalize() {
        double l = length();
        x /= l; y /= l; z /= l;
        return this;
    }

    @Override
    public Vector clone() { return new Vector(x, y, z); }
}
