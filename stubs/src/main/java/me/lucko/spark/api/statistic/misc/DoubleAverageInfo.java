package me.lucko.spark.api.statistic.misc;

/**
 * Stand-in for spark's average of a window: only the mean. Not the real spark.
 */
public class DoubleAverageInfo {

    private final double mean;

    public DoubleAverageInfo(double mean) {
        this.mean = mean;
    }

    public double mean() {
        return mean;
    }
}
