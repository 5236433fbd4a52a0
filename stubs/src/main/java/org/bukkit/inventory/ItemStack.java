// Stand-in for the Paper API (not Paper): a stack of items: material, amount and meta.
package org.bukkit.inventory;

import java.util.Objects;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final ItemMeta BLANK = new ItemMeta();

    private Material type;
    private int amount;
    private ItemMeta meta; // null while nothing is set

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public static ItemStack of(Material type) { return new ItemStack(type); }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /** Air, or no items left. */
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !type.isAir(); }

    /** A copy of the meta to edit and hand back with setItemMeta; null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /** Stores a copy; null or a blank meta clears it. */
    public void setItemMeta(ItemMeta meta) { this.meta = meta == null || meta.equals(BLANK) ? null : meta.clone(); }

    public void addEnchantment(Enchantment enchantment, int level) {
        ItemMeta m = getItemMeta();
        m.addEnchant(enchantment, level, false);
        setItemMeta(m);
    }

    /** Same material and meta, whatever the amounts. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && isSimilar(s) && s.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta); }

    /** A deep copy. */
    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** For the console: "2 PAPER "name"" or "IRON_AXE [judgementgavel]". */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (amount != 1) b.append(amount).append(' ');
        b.append(type);
        if (meta != null && meta.hasDisplayName()) b.append(" \"").append(PlainTextComponentSerializer.plainText().serialize(meta.displayName())).append('"');
        if (meta != null && meta.hasItemModel()) b.append(" [").append(meta.getItemModel().getKey()).append(']');
        return b.toString();
    }
}
