package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * Stand-in for a dropped item entity. Not the real API.
 */
public class Item extends Entity {

    private final ItemStack itemStack;

    public Item(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
