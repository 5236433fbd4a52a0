// Stand-in for the Paper API (not Paper): a frog with a variant.
package org.bukkit.entity;

public class Frog extends Mob {
    /** The frog colours. */
    public enum Variant { TEMPERATE, WARM, COLD }

    private Variant variant = Variant.TEMPERATE;

    public Variant getVariant() { return variant; }
    public void setVariant(Variant variant) { this.variant = variant; }
}
