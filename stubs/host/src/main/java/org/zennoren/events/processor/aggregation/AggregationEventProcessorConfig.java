// Stand-in for the host's configuration of aggregation event definitions: the query and its series.
package org.zennoren.events.processor.aggregation;

import java.util.List;

import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public record AggregationEventProcessorConfig(String query, List<SeriesSpec> series) implements EventProcessorConfig {
    public static final String TYPE_NAME = "aggregation-v1";

    @Override
    public String type() {
        return TYPE_NAME;
    }
}
