package org.bukkit.event.inventory;

import org.bukkit.event.Event;

/**
 * Stand-in for a hopper's item transfer; a cancelled one does not happen. Not the real API.
 */
public class InventoryMoveItemEvent extends Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
