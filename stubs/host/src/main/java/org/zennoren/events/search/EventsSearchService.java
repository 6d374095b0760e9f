// Stand-in for the host's search over stored events: the event indices of the in-memory indexer, filtered by time
// range, alerts and query string, sorted and paged.
package org.zennoren.events.search;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.shiro.subject.Subject;
import org.graylog2.indexer.indices.Indices;
import org.joda.time.DateTime;
import org.zennoren.events.event.EventDto;

public class EventsSearchService {
    /** The indices holding events and system events. */
    public static final List<String> EVENT_INDICES = List.of("gl-events_0", "gl-system-events_0");

    private final Indices indices;
    private final ObjectMapper objectMapper;

    @Inject
    public EventsSearchService(Indices indices, ObjectMapper objectMapper) {
        this.indices = indices;
        this.objectMapper = objectMapper;
    }

    /**
     * The subject is ignored here, so every matching event is returned; the host's search also
     * leaves out events whose source streams the subject may not read.
     */
    public EventsSearchResult search(EventsSearchParameters parameters, Subject subject) {
        final Predicate<Map<String, Object>> query = EventsQuery.parse(parameters.query());
        final DateTime from = parameters.timerange().getFrom();
        final DateTime to = parameters.timerange().getTo();
        final List<Map.Entry<String, Map<String, Object>>> matches = new ArrayList<>();
        for (String index : EVENT_INDICES) {
            if (!indices.exists(index)) {
                continue;
            }
            for (Map<String, Object> document : indices.documents(index)) {
                final Object timestamp = document.get(EventDto.FIELD_TIMESTAMP);
                if (timestamp != null) {
                    final DateTime time = DateTime.parse(timestamp.toString());
                    if (time.isBefore(from) || time.isAfter(to)) {
                        continue;
                    }
                }
                if (alertsMatch(parameters.filter().alerts(), document) && query.test(document)) {
                    matches.add(Map.entry(index, document));
                }
            }
        }
        Comparator<Map.Entry<String, Map<String, Object>>> order = Comparator.comparing(
                entry -> EventsQuery.lookup(entry.getValue(), parameters.sortBy()), EventsSearchService::compareValues);
        if (parameters.sortDirection() == EventsSearchParameters.SortDirection.DESC) {
            order = order.reversed();
        }
        matches.sort(order);
        final int skip = Math.max(parameters.page() - 1, 0) * parameters.perPage();
        final List<EventsSearchResult.Event> page = matches.stream()
                .skip(skip)
                .limit(parameters.perPage())
                .map(entry -> new EventsSearchResult.Event(objectMapper.convertValue(entry.getValue(), EventDto.class), entry.getKey()))
                .toList();
        return new EventsSearchResult(page, matches.size());
    }

    private static boolean alertsMatch(EventsSearchFilter.Alerts alerts, Map<String, Object> document) {
        final boolean alert = Boolean.TRUE.equals(document.get("alert"));
        return switch (alerts) {
            case INCLUDE -> true;
            case EXCLUDE -> !alert;
            case ONLY -> alert;
        };
    }

    /** Numbers by value, everything else by its text; missing values first. */
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
