// Stand-in for the Paper API (not Paper): an item's name, lore, model, flags, enchantments, modifiers and data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * A class here, where Paper's ItemMeta is an interface.
 */
public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private NamespacedKey itemModel;
    private boolean unbreakable;
    private PersistentDataContainer data = new PersistentDataContainer();
    private Map<Attribute, List<AttributeModifier>> modifiers = new EnumMap<>(Attribute.class);
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    public boolean hasDisplayName() { return displayName != null; }
    /** Legacy text with § codes. */
    public void setDisplayName(String name) {
        displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    /** A copy of the lore, or null when there is none. */
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }
    public boolean hasLore() { return lore != null; }

    public NamespacedKey getItemModel() { return itemModel; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public boolean hasItemModel() { return itemModel != null; }

    public boolean isUnbreakable() { return unbreakable; }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier) {
        List<AttributeModifier> list = modifiers.computeIfAbsent(attribute, a -> new ArrayList<>());
        // A modifier whose key the attribute already holds gives false here, where Paper throws
        // IllegalArgumentException for it.
        for (AttributeModifier m : list) if (m.getKey().equals(modifier.getKey())) return false;
        return list.add(modifier);
    }
    public boolean removeAttributeModifier(Attribute attribute) { return modifiers.remove(attribute) != null; }
    /** A copy of the attribute's modifiers (empty when none). */
    public Collection<AttributeModifier> getAttributeModifiers(Attribute attribute) {
        return new ArrayList<>(modifiers.getOrDefault(attribute, List.of()));
    }

    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public Set<ItemFlag> getItemFlags() { return flags.clone(); }

    /**
     * The level is stored even when ignoreLevelRestriction is false and the level lies outside the
     * enchantment's range, which Paper refuses by returning false; here true means only that the
     * stored level changed.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return !Objects.equals(enchants.put(enchantment, level), level);
    }
    /** A copy: enchantment to level. */
    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    /** A deep copy. */
    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.data = new PersistentDataContainer(data);
            c.modifiers = new EnumMap<>(Attribute.class);
            modifiers.forEach((a, l) -> c.modifiers.put(a, new ArrayList<>(l)));
            c.flags = flags.clone();
            c.enchants = new LinkedHashMap<>(enchants);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemMeta m)) return false;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore) && Objects.equals(itemModel, m.itemModel)
                && unbreakable == m.unbreakable && data.equals(m.data) && modifiers.equals(m.modifiers)
                && flags.equals(m.flags) && enchants.equals(m.enchants);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, itemModel, unbreakable, data, modifiers, flags, enchants); }
}
