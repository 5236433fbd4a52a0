// Stand-in for the Paper API (not Paper): numbered slots of item stacks; it hands out its live stacks.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import net.kyori.adventure.text.Component;

import org.bukkit.event.inventory.InventoryType;

public class Inventory implements Iterable<ItemStack> {
    private final InventoryType type;
    private final Component title;
    private final ItemStack[] slots;

    /** A chest-like inventory, as createInventory makes; the holder is not kept. */
    public Inventory(InventoryHolder holder, int size, Component title) { this(InventoryType.CHEST, size, title); }

    protected Inventory(InventoryType type, int size, Component title) {
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryType getType() { return type; }
    /** The title a view of this inventory shows (null for a player's or a crafting inventory). */
    public Component getTitle() { return title; }
    public int getSize() { return slots.length; }

    /** The live stack in the slot, or null when it is empty. */
    public ItemStack getItem(int slot) {
        ItemStack s = slots[slot];
        if (s != null && s.isEmpty()) slots[slot] = s = null;
        return s;
    }

    /** Stores the stack itself (air or null empties the slot). */
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.isEmpty() ? null : item; }

    public void clear(int slot) { slots[slot] = null; }
    public void clear() { Arrays.fill(slots, null); }

    /** Every slot, null where empty. */
    public ItemStack[] getContents() {
        ItemStack[] c = new ItemStack[slots.length];
        for (int i = 0; i < c.length; i++) c[i] = getItem(i);
        return c;
    }

    public void setContents(ItemStack[] items) {
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    /** The slots addItem fills: all of them here, the 36 storage slots of a player's inventory. */
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    public void setStorageContents(ItemStack[] items) {
        for (int i = 0; i < storageSize(); i++) setItem(i, i < items.length ? items[i] : null);
    }

    int storageSize() { return slots.length; }

    /** The first empty storage slot, or -1. */
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    /**
     * Tops up similar stacks, then fills empty storage slots with copies; returns what did not fit,
     * keyed by the argument's index.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            if (item == null) throw new IllegalArgumentException("Item cannot be null");
            int left = item.getAmount(), max = maxStackSize(item);
            for (int i = 0; i < storageSize() && left > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(item) || s.getAmount() >= max) continue;
                int moved = Math.min(left, max - s.getAmount());
                s.setAmount(s.getAmount() + moved);
                left -= moved;
            }
            for (int i = 0; i < storageSize() && left > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack s = item.clone();
                s.setAmount(Math.min(left, max));
                setItem(i, s);
                left -= s.getAmount();
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    /** Whether the similar stacks hold at least that many items in total. */
    public boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int total = 0;
        for (ItemStack s : getContents()) if (s != null && s.isSimilar(item)) total += s.getAmount();
        return total >= amount;
    }

    @Override
    public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

    private static int maxStackSize(ItemStack item) {
        return switch (item.getType()) {
            case IRON_AXE, IRON_SWORD, NETHERITE_AXE, DIAMOND_SWORD, SHEARS, WARPED_FUNGUS_ON_A_STICK, BUNDLE -> 1;
            case SNOWBALL -> 16;
            default -> 64;
        };
    }
}
