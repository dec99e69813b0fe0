package org.bukkit.entity;

/**
 * Stand-in for the spawn categories that have a spawn limit. Not the real API.
 */
public enum SpawnCategory {
    MONSTER,
    ANIMAL,
    WATER_ANIMAL,
    WATER_AMBIENT,
    WATER_UNDERGROUND_CREATURE,
    AXOLOTL,
    AMBIENT
}
