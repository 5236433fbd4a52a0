// Stand-in for the Paper API (not Paper): a player's 2x2 crafting grid: slot 0 the result, 1-4 the matrix.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory() { super(InventoryType.CRAFTING, 5, null); }

    /** The grid, null where empty. */
    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }
    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack item) { setItem(0, item); }
}
