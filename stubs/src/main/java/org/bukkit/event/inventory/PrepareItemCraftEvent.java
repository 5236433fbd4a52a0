// Stand-in for the Paper API (not Paper): a crafting grid changed; handlers may change its result.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends Event {
    private final CraftingInventory inventory;

    public PrepareItemCraftEvent(CraftingInventory inventory, InventoryView view) { this.inventory = inventory; }

    public CraftingInventory getInventory() { return inventory; }
}
