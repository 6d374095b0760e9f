package org.zennoren.plugins.securityapp.asset;

import org.zennoren.plugins.securityapp.events.RiskScoreRounder;

/**
 * Maps a raw risk score (severity × definition priority × asset factor, 0 and up) onto 0..100:
 * 100 × raw / (raw + 10), so a raw score of 10 gives 50 and the scale never exceeds 100.
 */
public final class NormalizedRiskScoreCalculator {
    private static final double HALF_SCALE_RAW_SCORE = 10.0;

    private NormalizedRiskScoreCalculator() {
    }

    public static double calculate(double rawRiskScore) {
        if (rawRiskScore <= 0) {
            return 0;
        }
        return RiskScoreRounder.round(100 * rawRiskScore / (rawRiskScore + HALF_SCALE_RAW_SCORE));
    }
}
