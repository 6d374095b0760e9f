// Stand-in for the host's index health states.
package org.graylog2.indexer.indices;

public enum HealthStatus {
    Green,
    Red
}
