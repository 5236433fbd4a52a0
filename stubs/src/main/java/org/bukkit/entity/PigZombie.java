// Stand-in for the Paper API (not Paper): a zombified piglin, not hostile until angered.
package org.bukkit.entity;

public class PigZombie extends Zombie {
}
