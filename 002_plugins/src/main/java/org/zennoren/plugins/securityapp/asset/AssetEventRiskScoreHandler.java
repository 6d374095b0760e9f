package org.zennoren.plugins.securityapp.asset;

import jakarta.inject.Inject;

import java.util.Set;

import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the risk of a scored event on each asset associated with it: the latest risk score, its
 * normalized score, and the highest risk score seen.
 */
public class AssetEventRiskScoreHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AssetEventRiskScoreHandler.class);

    private final DBAssetService dbAssetService;

    @Inject
    public AssetEventRiskScoreHandler(DBAssetService dbAssetService) {
        this.dbAssetService = dbAssetService;
    }

    public void saveRiskScoreForAssets(Set<String> assetIds, double rawRiskScore, String eventDefinitionId) {
        final double normalizedRiskScore = NormalizedRiskScoreCalculator.calculate(rawRiskScore);
        for (String assetId : assetIds) {
            if (!ObjectId.isValid(assetId)) {
                LOG.debug("Skipping risk score of event definition [{}] for unknown asset id [{}]", eventDefinitionId, assetId);
                continue;
            }
            dbAssetService.updateRiskScore(assetId, rawRiskScore, normalizedRiskScore);
        }
    }
}
