package org.bukkit.entity;

/**
 * Stand-in for a mob: it starts aware; an unaware mob is frozen. Not the real API.
 */
public class Mob extends Entity {

    private boolean aware = true;

    public boolean isAware() {
        return aware;
    }

    public void setAware(boolean aware) {
        this.aware = aware;
    }
}
