package org.zennoren.plugins.securityapp.migrations;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Cluster config naming the stream that holds the log messages added to investigations.
 */
public record InvestigationMessagesStreamConfig(@JsonProperty("stream_id") String streamId) {
}
