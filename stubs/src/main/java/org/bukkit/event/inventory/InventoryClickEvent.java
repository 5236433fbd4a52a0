// Stand-in for the Paper API (not Paper): a player clicks a slot of a view (raw slots: top inventory first, then the player's).
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarKey;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action) {
        this(view, rawSlot, click, action, -1);
    }

    /** hotbarKey: the hotbar slot (0-8) of a NUMBER_KEY click, else -1. */
    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarKey) {
        super(view);
        this.rawSlot = rawSlot; this.click = click; this.action = action; this.hotbarKey = hotbarKey;
    }

    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public int getHotbarButton() { return hotbarKey; }

    /** The top inventory below its size, the player's inventory above it, null outside the window. */
    public Inventory getClickedInventory() {
        if (rawSlot < 0) return null;
        return rawSlot < getView().getTopInventory().getSize() ? getView().getTopInventory() : getView().getBottomInventory();
    }

    /**
     * The slot within the clicked inventory. Below a player's own crafting grid come armour (helmet
     * first), storage 9-35, hotbar 0-8 and the off hand; below any other top inventory come storage
     * 9-35, then the hotbar.
     */
    public int getSlot() {
        int top = getView().getTopInventory().getSize();
        if (rawSlot < top) return rawSlot;
        int i = rawSlot - top;
        if (getView().getTopInventory().getType() == InventoryType.CRAFTING) {
            return i < 4 ? 39 - i : i < 31 ? i + 5 : i < 40 ? i - 31 : 40;
        }
        return i < 27 ? i + 9 : i - 27;
    }

    /** The live stack in the clicked slot, or null. */
    public ItemStack getCurrentItem() {
        Inventory inv = getClickedInventory();
        return inv == null ? null : inv.getItem(getSlot());
    }

    public ItemStack getCursor() { return getView().getCursor(); }
}
