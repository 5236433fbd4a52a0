// Stand-in for the Paper API (not Paper): an open window: top inventory over the player's own, title and cursor.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;
    private final Component title;
    private ItemStack cursor;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player, String title) {
        this(top, bottom, player, Component.text(title));
    }

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player, Component title) {
        this.top = top; this.bottom = bottom; this.player = player;
        this.title = title != null ? title : Component.empty();
    }

    public Inventory getTopInventory() { return top; }
    public PlayerInventory getBottomInventory() { return bottom; }
    public HumanEntity getPlayer() { return player; }
    public Component title() { return title; }
    /** The title as plain text. */
    public String getTitle() { return PlainTextComponentSerializer.plainText().serialize(title); }
    /** The stack on the cursor, or null. */
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }
}
