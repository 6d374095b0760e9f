package org.zennoren.plugins.datatiering.hotwarm;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.graylog2.datatiering.DataTieringConfig;

/**
 * Data tiering of an index set whose older indices roll from the hot tier into a warm tier
 * repository.
 */
@JsonTypeName(HotWarmDataTieringConfig.TYPE)
public record HotWarmDataTieringConfig(@JsonProperty("warm_tier_repository_name") String warmTierRepositoryName)
        implements DataTieringConfig {
    public static final String TYPE = "hot_warm";
}
