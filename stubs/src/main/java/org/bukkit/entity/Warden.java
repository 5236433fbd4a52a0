// Stand-in for the Paper API (not Paper): a warden, angry at entities it attacks.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;

public class Warden extends Monster {
    public Warden() { getAttribute(Attribute.ATTACK_DAMAGE).setBaseValue(30); }

    /** Anger at an entity makes it the warden's target. */
    public void setAnger(Entity entity, int anger) { if (anger > 0 && entity instanceof LivingEntity l) setTarget(l); }

    /** Blind: it goes only for what it is angry at. */
    @Override
    protected boolean seeksTargets() { return false; }

    /** A melee hit with the warden's attack damage. */
    public void attack(LivingEntity target) { target.damage(getAttribute(Attribute.ATTACK_DAMAGE).getValue(), this); }
}
