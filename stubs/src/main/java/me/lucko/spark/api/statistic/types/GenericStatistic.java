package me.lucko.spark.api.statistic.types;

import java.util.function.Function;

import me.lucko.spark.api.statistic.StatisticWindow;

/**
 * Stand-in for a spark statistic read as one value per window. Not the real spark.
 */
public class GenericStatistic<T, W extends StatisticWindow> {

    private final Function<W, T> reader;

    public GenericStatistic(Function<W, T> reader) {
        this.reader = reader;
    }

    public T poll(W window) {
        return reader.apply(window);
    }
}
