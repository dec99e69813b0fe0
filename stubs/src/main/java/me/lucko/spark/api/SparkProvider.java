package me.lucko.spark.api;

import org.bukkit.Bukkit;

/**
 * Stand-in for spark's provider: serves the spark stand-in only while the console has it loaded
 * ({@code spark on}), and throws otherwise. Not the real spark.
 */
public final class SparkProvider {

    private SparkProvider() {
    }

    public static Spark get() {
        if (!Bukkit.getPluginManager().isPluginEnabled("spark")) {
            throw new IllegalStateException("spark is not loaded");
        }
        return new Spark(Bukkit.getServer());
    }
}
