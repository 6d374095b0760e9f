// Stand-in for the host's result of an event search: a page of events and how many matched in all.
package org.zennoren.events.search;

import java.util.List;

import org.zennoren.events.event.EventDto;

public record EventsSearchResult(List<Event> events, long totalEvents) {
    public record Event(EventDto event, String indexName) {
    }
}
