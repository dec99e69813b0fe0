package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

/**
 * Stand-in for an item stack, with or without meta. Not the real API.
 */
public class ItemStack {

    private final ItemMeta itemMeta;

    public ItemStack(ItemMeta itemMeta) {
        this.itemMeta = itemMeta;
    }

    public boolean hasItemMeta() {
        return itemMeta != null;
    }

    public ItemMeta getItemMeta() {
        return itemMeta;
    }
}
