// Stand-in for the Paper API (not Paper): a thrown projectile showing an item.
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ThrowableProjectile extends Projectile {
    private ItemStack item = new ItemStack(Material.SNOWBALL);

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
}
