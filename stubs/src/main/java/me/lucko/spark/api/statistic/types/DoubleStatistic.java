package me.lucko.spark.api.statistic.types;

import java.util.function.ToDoubleFunction;

import me.lucko.spark.api.statistic.StatisticWindow;

/**
 * Stand-in for a spark statistic read as one number per window. Not the real spark.
 */
public class DoubleStatistic<W extends StatisticWindow> {

    private final ToDoubleFunction<W> reader;

    public DoubleStatistic(ToDoubleFunction<W> reader) {
        this.reader = reader;
    }

    public double poll(W window) {
        return reader.applyAsDouble(window);
    }
}
