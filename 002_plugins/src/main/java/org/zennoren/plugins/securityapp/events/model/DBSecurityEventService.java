package org.zennoren.plugins.securityapp.events.model;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * The stored security events in "security_events", one per event id.
 * <p>
 * Filters are ";"-separated entries of a field and its values, the values either in brackets or in
 * quotes: {@code status:[NEW,CLOSED];owner:[id]} or {@code status:'CLOSED,FALSE_POSITIVE'}. An
 * entry matches an event whose field holds one of the values; all entries must match.
 */
public class DBSecurityEventService {
    public static final String COLLECTION_NAME = "security_events";

    // Event times are stored as UTC ISO strings, so bounds in the same form compare in time order.
    private static final DateTimeFormatter STORED_TIME = ISODateTimeFormat.dateTime().withZoneUTC();

    private final MongoCollection<SecurityEvent> collection;

    @Inject
    public DBSecurityEventService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SecurityEvent.class);
        collection.createIndex(Indexes.ascending(SecurityEvent.FIELD_EVENT_ID), new IndexOptions().unique(true));
    }

    public Optional<SecurityEvent> getByEventId(String eventId) {
        return Optional.ofNullable(collection.find(Filters.eq(SecurityEvent.FIELD_EVENT_ID, eventId)).first());
    }

    public Map<String, SecurityEvent> findByEventIds(Collection<String> eventIds) {
        try (Stream<SecurityEvent> stream = MongoUtils.stream(collection.find(Filters.in(SecurityEvent.FIELD_EVENT_ID, eventIds)))) {
            return stream.collect(Collectors.toMap(SecurityEvent::eventId, Function.identity()));
        }
    }

    /**
     * The event ids of the stored events that match the filters and whose event lies in the time
     * range.
     */
    public Set<String> getFilteredEventIdList(String filters, TimeRange timeRange, DateTimeZone timeZone) {
        try (Stream<SecurityEvent> stream = MongoUtils.stream(collection.find(query(filters, timeRange)))) {
            return stream.map(SecurityEvent::eventId).collect(Collectors.toSet());
        }
    }

    public PaginatedList<SecurityEvent> findPaginated(String filters, TimeRange timeRange, int page, int perPage,
                                                      String sortField, SortOrder order, DateTimeZone timeZone) {
        final Bson query = query(filters, timeRange);
        final List<SecurityEvent> events = collection.find(query)
                .sort(order.toBsonSort(sortField))
                .skip(perPage * Math.max(page - 1, 0))
                .limit(perPage)
                .into(new ArrayList<>());
        return new PaginatedList<>(events, Math.toIntExact(collection.countDocuments(query)), page, perPage);
    }

    /**
     * Inserts an event without id, replaces the stored one otherwise.
     */
    public SecurityEvent save(SecurityEvent event) {
        if (event.id() == null) {
            return event.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(event))).build();
        }
        collection.replaceOne(MongoUtils.idEq(event.id()), event);
        return event;
    }

    public SecurityEvent saveWithUpdatedAt(SecurityEvent event, DateTime updatedAt) {
        return save(event.toBuilder().updatedAt(updatedAt).build());
    }

    private static Bson query(String filters, TimeRange timeRange) {
        final List<Bson> parts = new ArrayList<>();
        parts.add(Filters.gte(SecurityEvent.FIELD_EVENT_TIMESTAMP, STORED_TIME.print(timeRange.getFrom())));
        parts.add(Filters.lte(SecurityEvent.FIELD_EVENT_TIMESTAMP, STORED_TIME.print(timeRange.getTo())));
        for (String entry : StringUtils.defaultString(filters).split(";")) {
            final int colon = entry.indexOf(':');
            if (colon < 0) {
                continue;
            }
            final String values = StringUtils.strip(entry.substring(colon + 1).trim(), "[]'");
            parts.add(Filters.in(entry.substring(0, colon).trim(), Arrays.stream(values.split(","))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .toList()));
        }
        return Filters.and(parts);
    }
}
