// Stand-in for the Paper API (not Paper): a wolf, tameable, with a variant.
package org.bukkit.entity;

public class Wolf extends Mob {
    /** The wolf coats the plugin picks. */
    public enum Variant { PALE, BLACK, SNOWY }

    private boolean tamed;
    private Object owner;
    private Variant variant = Variant.PALE;

    public boolean isTamed() { return tamed; }
    public void setTamed(boolean tamed) { this.tamed = tamed; }
    public Object getOwner() { return owner; }
    public void setOwner(Object owner) { this.owner = owner; if (owner != null) tamed = true; }
    public Variant getVariant() { return variant; }
    public void setVariant(Variant variant) { this.variant = variant; }
}
