package org.bukkit.block;

/**
 * Stand-in for a hopper block state. Not the real API.
 */
public class Hopper extends BlockState {
}
