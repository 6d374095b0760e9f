package org.zennoren.plugins.securityapp.migrations;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster config naming the stream that holds the events added to investigations.
 */
public record InvestigationEventsStreamConfig(@JsonProperty("stream_id") String streamId) {
}
