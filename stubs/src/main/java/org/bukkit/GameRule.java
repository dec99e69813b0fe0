package org.bukkit;

import java.util.List;

/**
 * Stand-in for the game rules that the plug-in tunes, with their vanilla defaults. Not the real API.
 */
public final class GameRule<T> {

    public static final GameRule<Integer> RANDOM_TICK_SPEED = new GameRule<>("randomTickSpeed", 3);
    public static final GameRule<Integer> MAX_ENTITY_CRAMMING = new GameRule<>("maxEntityCramming", 24);
    public static final GameRule<Boolean> DO_MOB_SPAWNING = new GameRule<>("doMobSpawning", true);
    public static final GameRule<Boolean> DO_PATROL_SPAWNING = new GameRule<>("doPatrolSpawning", true);
    public static final GameRule<Boolean> DO_TRADER_SPAWNING = new GameRule<>("doTraderSpawning", true);
    public static final GameRule<Boolean> DO_INSOMNIA = new GameRule<>("doInsomnia", true);

    /**
     * Only six rules here, where Bukkit's GameRule defines many more and lists them through
     * values().
     */
    static final List<GameRule<?>> ALL = List.of(RANDOM_TICK_SPEED, MAX_ENTITY_CRAMMING, DO_MOB_SPAWNING,
            DO_PATROL_SPAWNING, DO_TRADER_SPAWNING, DO_INSOMNIA);

    private final String name;
    final T defaultValue;

    private GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }
}
