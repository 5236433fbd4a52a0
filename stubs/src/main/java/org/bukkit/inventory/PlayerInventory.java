// Stand-in for the Paper API (not Paper): a player's inventory: 0-8 hotbar, 9-35 storage, 36-39 boots..helmet, 40 off hand.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    static final int ARMOR = 36, OFF_HAND = 40;

    private final HumanEntity holder;
    private final CraftingInventory crafting = new CraftingInventory();
    private int heldSlot;

    public PlayerInventory(HumanEntity holder) {
        super(InventoryType.PLAYER, 41, null);
        this.holder = holder;
    }

    public HumanEntity getHolder() { return holder; }

    /** The player's own crafting grid: the top of their view while no other inventory is open. */
    public CraftingInventory craftingView() { return crafting; }

    @Override
    int storageSize() { return ARMOR; }

    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        heldSlot = slot;
    }

    /** The live held stack, or an air stack when the hand is empty (never null). */
    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }

    /** Boots, leggings, chestplate, helmet; null where empty. */
    public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), ARMOR, OFF_HAND); }

    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(ARMOR + i, i < items.length ? items[i] : null);
    }

    static ItemStack orAir(ItemStack s) { return s != null && !s.isEmpty() ? s : new ItemStack(Material.AIR); }
}
