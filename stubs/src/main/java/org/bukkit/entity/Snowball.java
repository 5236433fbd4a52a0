// Stand-in for the Paper API (not Paper).
package org.bukkit.entity;

public class Snowball extends ThrowableProjectile {
}
