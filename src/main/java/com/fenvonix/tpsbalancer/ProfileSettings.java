/*
 * Holds one profile's tuning values: view and simulation distance reductions, and multipliers for
 * random tick speed, spawn limits and spawn intervals per mob group. It also holds an entity
 * cramming cap and game rule toggles. The two lookup methods map a server spawn category to its
 * multiplier. They fold the several water categories into one water factor and use the general
 * factor for any category not named.
 */
package com.fenvonix.tpsbalancer;

import org.bukkit.entity.SpawnCategory;

/**
 * The game toggles are boxed Booleans, so a profile can leave any of them null.
 */
public record ProfileSettings(
        int viewDistanceReduction,
        int simulationDistanceReduction,

        double randomTickSpeedFactor,

        // Spawn limit factors
        double spawnLimitFactor,
        double monsterSpawnLimitFactor,
        double animalSpawnLimitFactor,
        double waterSpawnLimitFactor,
        double ambientSpawnLimitFactor,
        double miscSpawnLimitFactor,

        // Spawn ticks factors
        double spawnTicksFactor,
        double monsterSpawnTicksFactor,
        double animalSpawnTicksFactor,
        double waterSpawnTicksFactor,
        double ambientSpawnTicksFactor,
        double miscSpawnTicksFactor,

        // Entity cramming
        int maxEntityCramming,

        // Game toggles
        Boolean doMobSpawning,
        Boolean doPatrolSpawning,
        Boolean doTraderSpawning,
        Boolean doInsomnia
) {

    // Matched by name so categories missing from older server versions still work
    public double spawnLimitFactorFor(SpawnCategory category) {
        // For example, WATER_UNDERGROUND_CREATURE yields waterSpawnLimitFactor, while a name not
        // listed here falls to spawnLimitFactor.
        return switch (category.name()) {
            case "MONSTER" -> monsterSpawnLimitFactor;
            case "ANIMAL" -> animalSpawnLimitFactor;
            case "WATER_ANIMAL", "WATER_AMBIENT", "WATER_UNDERGROUND_CREATURE", "AXOLOTL" -> waterSpawnLimitFactor;
            case "AMBIENT" -> ambientSpawnLimitFactor;
            case "MISC" -> miscSpawnLimitFactor;
            default -> spawnLimitFactor;
        };
    }

    /**
     * Groups categories exactly as spawnLimitFactorFor does, but returns the spawn interval
     * multiplier instead of the limit one.
     */
    public double spawnTicksFactorFor(SpawnCategory category) {
        return switch (category.name()) {
            case "MONSTER" -> monsterSpawnTicksFactor;
            case "ANIMAL" -> animalSpawnTicksFactor;
            case "WATER_ANIMAL", "WATER_AMBIENT", "WATER_UNDERGROUND_CREATURE", "AXOLOTL" -> waterSpawnTicksFactor;
            case "AMBIENT" -> ambientSpawnTicksFactor;
            case "MISC" -> miscSpawnTicksFactor;
            default -> spawnTicksFactor;
        };
    }
}
