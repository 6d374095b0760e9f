package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Sigma rule settings: the longest time range a rule may search, and how often it may run at most.
 */
public class SigmaConfiguration implements PluginConfigBean {
    @Parameter(value = "sigma_max_search_interval")
    private Duration maxSearchInterval = Duration.days(1);

    @Parameter(value = "sigma_min_execution_interval")
    private Duration minExecutionInterval = Duration.minutes(1);
}
