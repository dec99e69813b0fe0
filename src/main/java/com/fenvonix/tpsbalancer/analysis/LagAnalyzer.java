/*
 * Contract for lag detectors: per-tick sampling, analysis, cache reset.
 */
package com.fenvonix.tpsbalancer.analysis;

public interface LagAnalyzer {
    void onTick();
    LagCause analyze();
    void clearCache();
    String getName();
}
