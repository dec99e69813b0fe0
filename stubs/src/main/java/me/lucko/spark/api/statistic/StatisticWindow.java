/*
 * Whole seconds here; spark's windows give their length as a Duration instead.
 */
package me.lucko.spark.api.statistic;

/**
 * Stand-in for spark's statistic windows, each a span of seconds. Not the real spark.
 */
public interface StatisticWindow {

    int seconds();

    enum TicksPerSecond implements StatisticWindow {
        SECONDS_10(10),
        MINUTES_1(60);

        private final int seconds;

        TicksPerSecond(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public int seconds() {
            return seconds;
        }
    }

    enum MillisPerTick implements StatisticWindow {
        SECONDS_10(10);

        private final int seconds;

        MillisPerTick(int seconds) {
            this.seconds = seconds;
        }

        @Override
        public int seconds() {
            return seconds;
        }
    }
}
