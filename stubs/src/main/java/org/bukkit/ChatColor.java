package org.bukkit;

/**
 * Stand-in for chat colours: each prints as its section-sign code. Not the real API.
 */
public enum ChatColor {
    GREEN('a'),
    RED('c'),
    YELLOW('e'),
    WHITE('f'),
    GOLD('6'),
    GRAY('7');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
