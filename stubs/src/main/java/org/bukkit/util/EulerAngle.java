// Stand-in for the Paper API (not Paper): three rotation angles in radians.
package org.bukkit.util;

public record EulerAngle(double getX, double getY, double getZ) {
}
