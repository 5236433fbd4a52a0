// Stand-in for the Paper API (not Paper): what an entity wears and holds; a player's lives in their inventory.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

public class EntityEquipment {
    private final PlayerInventory inventory;
    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    /** A mob's equipment, held here. */
    public EntityEquipment() { this(null); }

    /** A player's equipment: the slots of their inventory. */
    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; }

    private ItemStack get(EquipmentSlot slot) {
        return PlayerInventory.orAir(inventory != null ? inventory.getItem(index(slot)) : slots.get(slot));
    }

    private void set(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) inventory.setItem(index(slot), item);
        else if (item == null || item.isEmpty()) slots.remove(slot);
        else slots.put(slot, item);
    }

    private int index(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> inventory.getHeldItemSlot();
            case OFF_HAND -> PlayerInventory.OFF_HAND;
            case FEET -> PlayerInventory.ARMOR;
            case LEGS -> PlayerInventory.ARMOR + 1;
            case CHEST -> PlayerInventory.ARMOR + 2;
            case HEAD -> PlayerInventory.ARMOR + 3;
        };
    }

    /** Each getter returns an air stack for an empty slot (never null). */
    public ItemStack getHelmet() { return get(EquipmentSlot.HEAD); }
    public void setHelmet(ItemStack item) { set(EquipmentSlot.HEAD, item); }
    public ItemStack getChestplate() { return get(EquipmentSlot.CHEST); }
    public void setChestplate(ItemStack item) { set(EquipmentSlot.CHEST, item); }
    public ItemStack getItemInMainHand() { return get(EquipmentSlot.HAND); }
    public void setItemInMainHand(ItemStack item) { set(EquipmentSlot.HAND, item); }
    public ItemStack getItemInOffHand() { return get(EquipmentSlot.OFF_HAND); }
    public void setItemInOffHand(ItemStack item) { set(EquipmentSlot.OFF_HAND, item); }
}
