package org.zennoren.plugins.securityapp.events;

import java.util.Collection;
import java.util.stream.Collectors;

import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;

/**
 * Event search parameters for one event, and for a page of events restricted to, or excluding, a
 * set of event ids.
 */
public final class EventsSearchParametersFactory {
    private static final String ID_FIELD = "id";

    private EventsSearchParametersFactory() {
    }

    /**
     * The event with this id over all time, alerts included.
     */
    public static EventsSearchParameters createForEvent(String eventId) {
        return EventsSearchParameters.builder()
                .timerange(RelativeRange.create(0))
                .query(ID_FIELD + ":" + quote(eventId))
                .filter(EventsSearchFilter.builder().alerts(EventsSearchFilter.Alerts.INCLUDE).build())
                .page(1)
                .perPage(1)
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build();
    }

    /**
     * The parameters as given, or, when restricted, only the events with these ids.
     */
    public static EventsSearchParameters createForPagination(EventsSearchParameters parameters, Collection<String> eventIds, boolean restrictToIds) {
        if (!restrictToIds) {
            return parameters;
        }
        return withQuery(parameters, ID_FIELD + ":" + idList(eventIds));
    }

    /**
     * The parameters as given, leaving out the events with these ids.
     */
    public static EventsSearchParameters createForPaginationExcludingIds(EventsSearchParameters parameters, Collection<String> excludedIds) {
        if (excludedIds.isEmpty()) {
            return parameters;
        }
        return withQuery(parameters, "NOT " + ID_FIELD + ":" + idList(excludedIds));
    }

    private static EventsSearchParameters withQuery(EventsSearchParameters parameters, String condition) {
        final String query = parameters.query() == null || parameters.query().isBlank()
                ? condition
                : "(" + parameters.query() + ") AND " + condition;
        return parameters.toBuilder().query(query).build();
    }

    private static String idList(Collection<String> ids) {
        return ids.stream().sorted().map(EventsSearchParametersFactory::quote).collect(Collectors.joining(" OR ", "(", ")"));
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
