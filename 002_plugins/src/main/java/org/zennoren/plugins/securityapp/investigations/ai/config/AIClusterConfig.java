package org.zennoren.plugins.securityapp.investigations.ai.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster-wide switch of AI investigation reports.
 */
public record AIClusterConfig(@JsonProperty("investigations_ai_reports_enabled") boolean investigationsAiReportsEnabled) {
}
