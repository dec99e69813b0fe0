package org.bukkit.event.block;

import org.bukkit.event.Event;

/**
 * Stand-in for a redstone current change; setting the new current back to the old one drops it.
 * Not the real API.
 */
public class BlockRedstoneEvent extends Event {

    private final int oldCurrent;
    private int newCurrent;

    public BlockRedstoneEvent(int oldCurrent, int newCurrent) {
        this.oldCurrent = oldCurrent;
        this.newCurrent = newCurrent;
    }

    public int getOldCurrent() {
        return oldCurrent;
    }

    public int getNewCurrent() {
        return newCurrent;
    }

    public void setNewCurrent(int newCurrent) {
        this.newCurrent = newCurrent;
    }
}
