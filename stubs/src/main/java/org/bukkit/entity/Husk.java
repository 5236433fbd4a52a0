// Stand-in for the Paper API (not Paper): a husk.
package org.bukkit.entity;

public class Husk extends Zombie {
}
