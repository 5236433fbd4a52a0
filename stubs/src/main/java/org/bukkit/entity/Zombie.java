// Stand-in for the Paper API (not Paper): a zombie.
package org.bukkit.entity;

public class Zombie extends Monster {
    private boolean baby;

    public boolean isBaby() { return baby; }
    public void setBaby() { baby = true; }
}
