// Stand-in for the Paper API (not Paper): what an inventory made by createInventory belongs to (the plugin passes null).
package org.bukkit.inventory;

public interface InventoryHolder {
}
