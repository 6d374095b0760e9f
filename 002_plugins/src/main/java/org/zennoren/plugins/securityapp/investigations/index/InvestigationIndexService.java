/*
 * Stores investigation evidence and reads it back. To store logs or events, the matching
 * investigation stream is added to each message, and the messages are bulk-indexed into that
 * stream's index set. Reads search by `_id` within a stream. An id found in several indices is
 * collapsed to the copy whose index name ends in the highest number. Events not already in the
 * investigation event stream are returned only when the subject may read every stream listed in
 * their `source_streams` field.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.migrations.InvestigationEventsStreamConfig;
import org.zennoren.plugins.securityapp.migrations.InvestigationMessagesStreamConfig;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingError;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.MessagesAdapter;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.indexer.results.ResultMessageFactory;
import org.graylog2.indexer.searches.Searches;
import org.graylog2.indexer.searches.SearchesConfig;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.streams.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 *  A wrapper for functionality related to indexing messages and events into investigations
 *  as well as searching them and finding metadata about them.
 */
public class InvestigationIndexService {
    private static final Logger LOG = LoggerFactory.getLogger(InvestigationIndexService.class);
    private final String messageStreamId;
    private final String eventStreamId;
    private final StreamService streamService;
    private final Searches searches;
    private final MessagesAdapter messagesAdapter;
    private final ResultMessageFactory resultMessageFactory;
    private final ObjectMapper objectMapper;

    @Inject
    public InvestigationIndexService(ClusterConfigService clusterConfigService,
                                     StreamService streamService,
                                     Searches searches,
                                     MessagesAdapter messagesAdapter,
                                     ResultMessageFactory resultMessageFactory,
                                     ObjectMapper objectMapper) {
        // Both stream IDs are read once here, so both configs must exist when the service is
        // built, and later changes are not seen.
        messageStreamId = clusterConfigService.get(InvestigationMessagesStreamConfig.class).streamId();
        eventStreamId = clusterConfigService.get(InvestigationEventsStreamConfig.class).streamId();
        this.streamService = streamService;
        this.searches = searches;
        this.messagesAdapter = messagesAdapter;
        this.resultMessageFactory = resultMessageFactory;
        // Works on a copy, so adding `JodaModule` and ignoring unknown properties does not change
        // the shared mapper. The copy is used to serialize events and to convert fields to
        // `EventDto`.
        this.objectMapper = objectMapper.copy().registerModule(new JodaModule());
        this.objectMapper.configure(
                DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                false);
    }

    public IndexingResults indexLogs(Set<Investigation> investigations, Set<ResultMessage> logs) {
        return indexMessages(investigations, logs, messageStreamId);
    }

    public IndexingResults indexEvents(Set<Investigation> investigations, Set<ResultMessage> events) {
        return indexMessages(investigations, events, eventStreamId);
    }

    /**
     * The event stream is added here, and `indexMessages` adds it again through `indexEvents`.
     */
    public IndexingResults indexEvent(Investigation investigation, Event event) {
        ResultMessage eventMessage = getMessageFromEvent(event);
        addStreamToMessage(eventMessage, eventStreamId);
        return indexEvents(Set.of(investigation), Set.of(eventMessage));
    }

    /**
     *  Looks up the log by messageId in the investigations message stream, falling back to the
     *  given index, or else throws a NotFoundException.
     */
    public ResultMessage getValidLog(String messageId, String index) {
        // The investigation stream is searched first, and the newest-index copy wins. Only then is
        // the given index read directly.
        Optional<ResultMessage> message = getMessageByIdAndStream(messageId, messageStreamId);
        if (message.isEmpty()) {
            message = getMessageByIdAndIndex(messageId, index);
        }
        return message.orElseThrow(() -> new NotFoundException(f("Unable to find log %s.", messageId)));
    }

    /**
     * Events already in the investigation event stream are accepted without a permission check.
     * Example: for ids {a,b,c} with only a stored, b and c are searched in stream
     * "000000000000000000000002". b is kept only if the subject may read every one of b's source
     * streams.
     */
    public List<ResultMessage> getValidEvents(Set<String> eventIds, Subject subject) {
        List<ResultMessage> validEvents = new ArrayList<>(getMessagesByIds(eventIds, eventStreamId));
        List<String> managedEventIds = validEvents.stream()
                .map(e -> e.getMessage().getId())
                .toList();
        Set<String> newEventIds = new HashSet<>(eventIds);
        // Removing the found ids keeps them out of the second search and avoids returning them
        // twice.
        managedEventIds.forEach(newEventIds::remove);
        List<ResultMessage> newEvents = getMessagesByIds(newEventIds, "000000000000000000000002");
        for (ResultMessage event : newEvents) {
            if (containsOnlyPermittedStreams(event, subject)) {
                validEvents.add(event);
            }
        }
        return validEvents;
    }

    public List<ResultMessage> getLogMessagesByIds(Set<String> messageIds) {
        return getMessagesByIds(messageIds, messageStreamId);
    }

    public List<ResultMessage> getUniqueLogMessagesForIds(Set<String> ids) {
        return getUniqueMessagesByIds(ids, messageStreamId);
    }

    /**
     * Unlike `getUniqueEventsForIds`, this applies no stream-permission filter.
     */
    public List<EventDto> getEventsByIds(Set<String> eventIds) {
        return getMessagesByIds(eventIds, eventStreamId).stream()
                .map(e -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    public List<EventDto> getUniqueEventsForIds(Set<String> ids, Subject subject) {
        return getUniqueMessagesByIds(ids, eventStreamId).stream()
                .filter(e -> containsOnlyPermittedStreams(e, subject))
                .map(e -> objectMapper.convertValue(e.getMessage().getFields(), EventDto.class))
                .toList();
    }

    /**
     * An empty set returns at once, without loading the stream. The investigations are used only
     * for the log text. A missing stream in `addStreamToMessage` is outside the try below, so it
     * throws `NotFoundException` instead of becoming per-message errors.
     */
    private IndexingResults indexMessages(Set<Investigation> investigations, Set<ResultMessage> messages, String stream) {
        if (messages.isEmpty()) {
            return IndexingResults.empty();
        }
        Set<Indexable> messagesToIndex = new HashSet<>();
        Set<String> investigationIds = investigations.stream().map(Investigation::id).collect(Collectors.toSet());

        for (ResultMessage message : messages) {
            messagesToIndex.add(addStreamToMessage(message, stream));
        }

        try {
            // Partial failures are logged but still returned, so the caller can inspect each
            // error.
            IndexingResults results = index(stream, messagesToIndex);
            if (!results.errors().isEmpty()) {
                LOG.warn(f("A problem occurred adding evidence for investigations %s to investigations stream ID [%s]. Errors: %s.", investigationIds, stream, results.errors()));
            }
            return results;
        } catch (Exception e) {
            // Any failure, including the `RuntimeException` from `index`, is reported as an
            // Unknown error for every message, carrying the exception text.
            LOG.warn(f("Unable to add evidence for investigations %s to investigations stream ID [%s].", investigationIds, stream), e);
            return IndexingResults.create(
                    List.of(),
                    messagesToIndex.stream().map(m ->
                            IndexingError.create(m, stream, IndexingError.Type.Unknown, e.getMessage())).toList()
            );
        }
    }

    /**
     * Changes the `Message` inside the `ResultMessage` in place and returns that same object.
     */
    public Message addStreamToMessage(ResultMessage message, String streamId) {
        Message enrichedMessage = message.getMessage();
        addStreamToMessage(enrichedMessage, streamId);
        return enrichedMessage;
    }

    private void addStreamToMessage(Message message, String streamId) {
        try {
            // The stream is loaded on every call. The database not-found error becomes the JAX-RS
            // `NotFoundException`.
            message.addStream(streamService.load(streamId));
        } catch (org.graylog2.database.NotFoundException e) {
            throw new NotFoundException("Unable to find investigation stream.");
        }
    }

    private boolean containsOnlyPermittedStreams(ResultMessage event, Subject subject) {
        // `source_streams` is cast to a list of stream IDs. An empty list passes, because no
        // permission is needed.
        @SuppressWarnings("unchecked")
        List<String> sourceStreams = (List<String>) event.getMessage().getField("source_streams");
        for (String sourceStream : sourceStreams) {
            // A source stream "abc" is checked as permission "streams:read:abc".
            if (!subject.isPermitted(String.join(":", "streams:read", sourceStream))) {
                return false;
            }
        }
        return true;
    }

    private Optional<ResultMessage> getMessageByIdAndStream(String id, String streamId) {
        final String query = "_id:" + id;

        List<ResultMessage> results = searches.search(getSearchesConfig(query, streamId)).getResults();
        if (results.isEmpty()) {
            return Optional.empty();
        }
        // Starts from the first result and keeps the higher-numbered index; results in foo_3 and
        // foo_7 give the foo_7 copy.
        ResultMessage message = results.get(0);
        for (ResultMessage result : results) {
            message = getHighestIndex(message, result);
        }
        return Optional.of(message);
    }


    private Optional<ResultMessage> getMessageByIdAndIndex(String id, String index) {
        try {
            // Only `IOException` becomes empty; other exceptions reach `getValidLog`'s caller.
            return Optional.of(messagesAdapter.get(id, index));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public List<ResultMessage> getMessagesByIds(Set<String> ids, String streamId) {
        if (ids.isEmpty()) {
            return List.of();
        }
        // Ids {x,y} become the query "_id:x OR _id:y".
        String query = ids.stream().map(id -> "_id:" + id).collect(Collectors.joining(" OR "));
        // The same id can match in several indices of the stream, so the results are collapsed to
        // one per id.
        return getUniqueMessages(searches.search(getSearchesConfig(query, streamId)).getResults());
    }

    private List<ResultMessage> getUniqueMessagesByIds(Set<String> ids, String streamId) {
        List<ResultMessage> rawResults = getMessagesByIds(ids, streamId);
        return getUniqueMessages(rawResults);
    }

    /**
     * Keyed by message id. When a duplicate is found, the new result is passed first and the
     * stored one second. Because `getHighestIndex` keeps the second on equal numbers, a tie keeps
     * the copy seen first.
     */
    private List<ResultMessage> getUniqueMessages(List<ResultMessage> rawMessages) {
        Map<String, ResultMessage> unique = new HashMap<>();
        for (ResultMessage result : rawMessages) {
            if (!unique.containsKey(result.getMessage().getId())) {
                unique.put(result.getMessage().getId(), result);
            } else {
                ResultMessage latest = getHighestIndex(result, unique.get(result.getMessage().getId()));
                unique.put(latest.getMessage().getId(), latest);
            }
        }
        return new ArrayList<>(unique.values());
    }

    private IndexingResults index(String streamId, Set<Indexable> documents) {
        IndexSet indexSet;
        try {
            // Every document goes into the index set of this one stream.
            indexSet = streamService.load(streamId).getIndexSet();
        } catch (org.graylog2.database.NotFoundException e) {
            throw new NotFoundException("Unable to find investigation stream.");
        }
        List<IndexingRequest> requestList = documents.stream()
                .map(d -> IndexingRequest.create(indexSet, d))
                .toList();
        try {
            return this.messagesAdapter.bulkIndex(requestList);
        } catch (Exception e) {
            // The bulk failure is logged and rethrown wrapped; `indexMessages` catches it and
            // turns it into per-message errors.
            LOG.error("Couldn't bulk index " + documents.size() + " messages.", e);
            throw new RuntimeException(e);
        }
    }

    private SearchesConfig getSearchesConfig(String query, String streamId) {
        return SearchesConfig.builder()
                .query(query)
                .range(RelativeRange.allTime())
                .filter("streams:" + streamId)
                .limit(0)
                .offset(0)
                .build();
    }

    private String getCurrentEventsIndex() {
        try {
            // Any failure, whether a missing stream or index set, falls back to the literal name
            // below.
            return streamService.load("000000000000000000000002").getIndexSet().getNewestIndex();
        } catch (Exception e) {
            return "default_events_index_prefix";
        }
    }

    private ResultMessage getMessageFromEvent(Event event) {
        // The event is tagged with the stream before it is serialized, so the indexed source
        // includes it. The `Meter` is a throwaway instance for the serializer call.
        event.addStream("000000000000000000000002");
        return resultMessageFactory.parseFromSource(
                event.getId(),
                getCurrentEventsIndex(),
                event.toElasticSearchObject(objectMapper, new Meter())
        );
    }

    private ResultMessage getHighestIndex(ResultMessage m1, ResultMessage m2) {
        // Strictly greater keeps m1; otherwise, including a tie, m2 is returned.
        if (extractIndexNumber(m1.getIndex()) > extractIndexNumber(m2.getIndex())) {
            return m1;
        }
        return m2;
    }

    private int extractIndexNumber(String index) {
        try {
            // Takes the text after the last underscore: "logs_12" gives 12. "logs" has no
            // underscore, so `lastIndexOf` returns -1, the whole name is parsed, and the result is
            // -1. An unparseable name therefore ranks below any index numbered 0 or more.
            String numString = index.substring(index.lastIndexOf("_") + 1).trim();
            return Integer.parseInt(numString);
        } catch (Exception e) {
            LOG.warn(f("Error parsing index number for [%s].", index), e);
            return -1;
        }
    }
}
