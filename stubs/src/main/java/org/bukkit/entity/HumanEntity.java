// Stand-in for the Paper API (not Paper): a living entity with an inventory, a game mode and an open view.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private ItemStack cursor;

    public PlayerInventory getInventory() { return inventory; }
    @Override public EntityEquipment getEquipment() { return new EntityEquipment(inventory); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(org.bukkit.Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; if (openView != null) openView.setCursor(item); }

    /** The open view: the opened inventory above the player's own, or the player's own crafting view. */
    public InventoryView getOpenInventory() {
        InventoryView view = openView != null ? openView : new InventoryView(inventory.craftingView(), inventory, this, "Crafting");
        view.setCursor(cursor);
        return view;
    }

    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory, this, top.getTitle());
        openView.setCursor(cursor);
        return openView;
    }

    public void closeInventory() { openView = null; }
}
