package me.lucko.spark.api;

import me.lucko.spark.api.statistic.StatisticWindow;
import me.lucko.spark.api.statistic.misc.DoubleAverageInfo;
import me.lucko.spark.api.statistic.types.DoubleStatistic;
import me.lucko.spark.api.statistic.types.GenericStatistic;

import org.bukkit.Server;

/**
 * Stand-in for the spark API: TPS and MSPT taken from the stand-in server's measured tick start
 * times and durations. Not the real spark.
 */
public class Spark {

    private final Server server;

    Spark(Server server) {
        this.server = server;
    }

    public DoubleStatistic<StatisticWindow.TicksPerSecond> tps() {
        return new DoubleStatistic<>(window -> server.measuredTps(window.seconds()));
    }

    public GenericStatistic<DoubleAverageInfo, StatisticWindow.MillisPerTick> mspt() {
        return new GenericStatistic<>(window -> new DoubleAverageInfo(server.meanTickMillis(window.seconds())));
    }
}
