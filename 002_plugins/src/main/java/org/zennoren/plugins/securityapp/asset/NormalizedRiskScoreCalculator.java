package org.zennoren.plugins.securityapp.asset;

/**
 * Puts a raw risk score (severity × definition priority × asset factor) on the 0..100 scale of
 * the anomaly scores: scores below 0 count as 0, those above 100 as 100.
 */
public final class NormalizedRiskScoreCalculator {
    private NormalizedRiskScoreCalculator() {
    }

    public static double calculate(double rawRiskScore) {
        return Math.min(Math.max(rawRiskScore, 0), 100);
    }
}
