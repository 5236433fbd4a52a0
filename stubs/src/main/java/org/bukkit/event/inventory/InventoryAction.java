// Stand-in for the Paper API (not Paper): what an inventory click does with the items.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, HOTBAR_SWAP, MOVE_TO_OTHER_INVENTORY,
    PICKUP_SOME_INTO_BUNDLE, PICKUP_ALL_INTO_BUNDLE, PICKUP_FROM_BUNDLE,
    PLACE_ALL_INTO_BUNDLE, PLACE_SOME_INTO_BUNDLE, PLACE_FROM_BUNDLE
}
