package org.zennoren.plugins.securityapp.asset;

/**
 * Puts a raw risk score (severity × definition priority × asset factor) on the 0..100 scale of
 * the anomaly scores: scores above 100 count as 100.
 */
public final class NormalizedRiskScoreCalculator {
    private NormalizedRiskScoreCalculator() {
    }

    public static double calculate(double rawRiskScore) {
        return Math.min(rawRiskScore, 100);
    }
}
