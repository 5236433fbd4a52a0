// Stand-in for the Paper API (not Paper): the kinds of inventory; CRAFTING is the top of a player's own view.
package org.bukkit.event.inventory;

public enum InventoryType { CRAFTING, PLAYER, CHEST }
