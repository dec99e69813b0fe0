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

        // Very strict recovery conditions
        if (tps > 19.5 && mspt < 40.0) {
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
