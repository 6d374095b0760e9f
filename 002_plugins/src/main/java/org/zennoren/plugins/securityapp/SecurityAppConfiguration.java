/*
 * Declares the security app's plugin settings as jadconfig @Parameter fields: the datastream names
 * for investigations and events metrics, the snapshot interval, the metrics retention limits, and
 * an AI proxy URL. Each field's initializer is its default when the key is not configured. The
 * validators reject blank datastream names and non-positive retention durations or sizes.
 */
package org.zennoren.plugins.securityapp;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;
import com.github.joschi.jadconfig.util.Size;
import com.github.joschi.jadconfig.validators.PositiveDurationValidator;
import com.github.joschi.jadconfig.validators.PositiveSizeValidator;
import com.github.joschi.jadconfig.validators.StringNotBlankValidator;

import jakarta.inject.Singleton;

import org.graylog2.plugin.PluginConfigBean;

@Singleton
public class SecurityAppConfiguration implements PluginConfigBean {
    /**
     * Every key shares this prefix. For example, METRICS_SNAPSHOT_INTERVAL resolves to
     * "security_app_metrics_snapshot_interval".
     */
    private static final String PREFIX = "security_app_";

    public static final String INVESTIGATIONS_METRICS_DATASTREAM_NAME = PREFIX + "investigations_metrics_datastream_name";
    public static final String EVENTS_METRICS_DATASTREAM_NAME = PREFIX + "events_metrics_datastream_name";
    public static final String METRICS_SNAPSHOT_INTERVAL = PREFIX + "metrics_snapshot_interval";
    public static final String METRICS_RETENTION_MAX_RETENTION_AGE = PREFIX + "metrics_retention_max_age";
    public static final String METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE = PREFIX + "metrics_retention_min_primary_shard_size";
    public static final String METRICS_RETENTION_MIN_INDEX_AGE = PREFIX + "metrics_retention_min_index_age";
    public static final String AI_PROXY_URL = PREFIX + "ai_proxy_url";

    /**
     * 210 days, which is seven 30-day periods. It is used only as the default for retentionMaxAge.
     */
    private static final Duration DEFAULT_RETENTION_AGE = Duration.days(210);

    @Parameter(value = INVESTIGATIONS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String investigationsMetricsDatastreamName = "gl-security-investigations-metrics";

    @Parameter(value = EVENTS_METRICS_DATASTREAM_NAME, validators = StringNotBlankValidator.class)
    private String eventsMetricsDatastreamName = "gl-security-events-metrics";

    /**
     * Unlike the retention durations, this interval has no positive-duration validator.
     */
    @Parameter(value = METRICS_SNAPSHOT_INTERVAL, required = true)
    private Duration metricsSnapshotInterval = Duration.days(1);

    @Parameter(value = METRICS_RETENTION_MAX_RETENTION_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMaxAge = DEFAULT_RETENTION_AGE;

    /**
     * Defaults to 30 GB and must be positive.
     */
    @Parameter(value = METRICS_RETENTION_MIN_PRIMARY_SHARD_SIZE, validators = PositiveSizeValidator.class)
    private Size retentionMinPrimaryShardSize = Size.gigabytes(30);

    /**
     * Defaults to 30 days and must be positive, which is the same default span as one of the seven
     * periods in the 210-day max age.
     */
    @Parameter(value = METRICS_RETENTION_MIN_INDEX_AGE, validators = PositiveDurationValidator.class)
    private Duration retentionMinIndexAge = Duration.days(30);

    /**
     * No validator is attached, so any string, including a blank one, is accepted as configured.
     */
    @Parameter(value = AI_PROXY_URL)
    private String aiProxyUrl = "https://ai-proxy.example/";
}
