// Stand-in for the host's hook that adds search types to the query of an event definition and reads their results back.
package org.zennoren.events.processor.aggregation;

import java.util.Map;
import java.util.Set;

import org.zennoren.events.processor.EventDefinition;
import org.zennoren.plugins.views.search.SearchType;

public interface EventQuerySearchTypeSupplier {
    Set<SearchType> additionalSearchTypes(EventDefinition eventDefinition);

    Map<String, Object> eventModifierData(Map<String, SearchType.Result> results);
}
