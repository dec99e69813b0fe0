package org.bukkit.entity;

/**
 * Stand-in for a villager, a mob. Not the real API.
 */
public class Villager extends Mob {
}
