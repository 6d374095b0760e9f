package org.zennoren.plugins.securityapp.events;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds risk scores to two decimal places, halves up.
 */
public final class RiskScoreRounder {
    private RiskScoreRounder() {
    }

    public static double round(double score) {
        return BigDecimal.valueOf(score).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }
}
