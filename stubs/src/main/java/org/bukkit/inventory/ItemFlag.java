// Stand-in for the Paper API (not Paper): parts of an item's tooltip to hide.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE }
