// Stand-in for the Paper API (not Paper): a player died; drops and the items kept through respawn are live lists.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private final List<ItemStack> itemsToKeep = new ArrayList<>();

    public PlayerDeathEvent(Player player, List<ItemStack> drops) { super(player, drops); }

    @Override public Player getEntity() { return (Player) super.getEntity(); }
    public Player getPlayer() { return getEntity(); }
    public List<ItemStack> getItemsToKeep() { return itemsToKeep; }
}
