package org.bukkit.block;

/**
 * Stand-in for a block entity's state, such as a chest. Not the real API.
 */
public class BlockState {
}
