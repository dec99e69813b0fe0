package org.bukkit.inventory.meta;

/**
 * Stand-in for item meta: only the display name. Not the real API.
 */
public class ItemMeta {

    private final String displayName;

    public ItemMeta(String displayName) {
        this.displayName = displayName;
    }

    public boolean hasDisplayName() {
        return displayName != null;
    }
}
