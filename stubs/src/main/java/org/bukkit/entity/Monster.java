// Stand-in for the Paper API (not Paper): a hostile mob.
package org.bukkit.entity;

public class Monster extends Mob {
}
