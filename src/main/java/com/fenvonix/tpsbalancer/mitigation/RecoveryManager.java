package com.fenvonix.tpsbalancer.mitigation;

import com.fenvonix.tpsbalancer.analysis.AnalysisEngine;

public class RecoveryManager {

    private final AnalysisEngine analysisEngine;
    private final MitigationEngine mitigationEngine;

    // Require sustained recovery before removing
    private int recoveryTicks = 0;

    public RecoveryManager(AnalysisEngine analysisEngine, MitigationEngine mitigationEngine) {
        this.analysisEngine = analysisEngine;
        this.mitigationEngine = mitigationEngine;
    }

    public void checkRecovery(double tps, double mspt) {
        if (!mitigationEngine.isActive()) {
            recoveryTicks = 0;
            return;
        }

        // Very strict recovery conditions. Without spark the MSPT is the controller's scheduler
        // estimate, the mean time between ticks, which never falls below the 50 ms tick slot; it
        // is held to that slot, with half a millisecond for timer jitter.
        if (tps > 19.5 && mspt < 50.5) {
            recoveryTicks++;
            // It takes 121 healthy checks. An unhealthy check subtracts one instead of resetting,
            // so a brief spike costs a single check.
            if (recoveryTicks > 120) { // More than 120 consecutive healthy checks
                mitigationEngine.removeMitigations();
                recoveryTicks = 0;
            }
        } else {
            recoveryTicks = Math.max(0, recoveryTicks - 1); // Drop gradually
        }
    }
}
