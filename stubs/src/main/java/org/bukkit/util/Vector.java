// Stand-in for the Paper API (not Paper): a mutable 3D vector.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public Vector(int x, int y, int z) { this((double) x, y, z); }
    public Vector(float x, float y, float z) { this((double) x, y, z); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vector setX(double x) { this.x = x; return this; }
    public Vector setY(double y) { this.y = y; return this; }
    public Vector setZ(double z) { this.z = z; return this; }
    public Vector setX(int x) { return setX((double) x); }
    public Vector setY(int y) { return setY((double) y); }
    public Vector setZ(int z) { return setZ((double) z); }
    public Vector add(Vector v) { x += v.x; y += v.y; z += v.z; return this; }
    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(float m) { return multiply((double) m); }
    public Vector multiply(Vector v) { x *= v.x; y *= v.y; z *= v.z; return this; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double distance(Vector v) { return Math.sqrt(distanceSquared(v)); }
    public double distanceSquared(Vector v) { return (x - v.x) * (x - v.x) + (y - v.y) * (y - v.y) + (z - v.z) * (z - v.z); }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public Vector crossProduct(Vector v) {
        double nx = y * v.z - z * v.y, ny = z * v.x - x * v.z, nz = x * v.y - y * v.x;
        x = nx; y = ny; z = nz; return this;
    }
    /**
     * Bukkit's normalize divides by the length without a check, so a zero vector there gets NaN
     * components; here a zero vector is left unchanged.
     */
    public Vector normalize() { double l = length(); if (l != 0) { x /= l; y /= l; z /= l; } return this; }
    public Vector zero() { x = 0; y = 0; z = 0; return this; }
    public boolean isZero() { return x == 0 && y == 0 && z == 0; }
    public Vector rotateAroundY(double angle) {
        double c = Math.cos(angle), s = Math.sin(angle);
        double nx = c * x + s * z, nz = -s * x + c * z;
        x = nx; z = nz; return this;
    }
    public Location toLocation(World world) { return new Location(world, x, y, z); }
    public Location toLocation(World world, float yaw, float pitch) { return new Location(world, x, y, z, yaw, pitch); }

    @Override
    public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    /**
     * Compares the components exactly, while Bukkit's equals also accepts a difference below a
     * small epsilon in each component.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
