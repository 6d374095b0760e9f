/*
 * Tells the search explain feature which readable streams will also be served from the data
 * warehouse for a query's time range. One aggregation over the catalog picks the entries of
 * readable streams whose stored time span overlaps the range. It also flags entries that have an
 * enabled indexer destination filter. An entry is reported when it has such a filter, or when the
 * query starts before the first non-restored index range holding the stream.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Field;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;
import com.mongodb.client.model.Variable;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.views.search.explain.DataRoutedStream;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.zennoren.plugins.views.search.explain.StreamQueryInfo;
import org.graylog2.indexer.ranges.IndexRange;
import org.graylog2.indexer.ranges.IndexRangeService;
import org.graylog2.streams.filters.StreamDestinationFilterRuleDTO;

public class DataWarehouseStreamQueryExplainer implements StreamQueryExplainer {

    private final DataWarehouseCatalogService catalogService;
    private final IndexRangeService indexRangeService;

    @Inject
    public DataWarehouseStreamQueryExplainer(DataWarehouseCatalogService dataWarehouseCatalogService,
                                             IndexRangeService indexRangeService) {
        this.catalogService = dataWarehouseCatalogService;
        this.indexRangeService = indexRangeService;
    }

    /**
     * Returns an empty set only for an empty query with no requested streams. In every other case,
     * all readable streams are checked, because requestedStreams does not narrow the aggregation.
     */
    @Override
    public Set<DataRoutedStream> explain(final StreamQueryInfo streamQueryInfo) {
        final Set<DataRoutedStream> dataRoutedStreams = new HashSet<>();
        final Optional<Set<String>> requestedStreams = streamQueryInfo.requestedStreams();
        // We need to account for the empty query
        if (requestedStreams.isEmpty() || requestedStreams.get().isEmpty()) {
            if (streamQueryInfo.isEmptyQuery()) {
                // Empty query with no requested streams. No catalog entries will be touched
                return dataRoutedStreams;
            }
        }

        final Set<CatalogWithIndexerFilterInfo> affectedCatalogEntries =
                aggregateEntry(streamQueryInfo.readableStreams(), streamQueryInfo.from(), streamQueryInfo.to());
        affectedCatalogEntries.forEach(catalogEntry -> {
            // The index range check runs once for each entry without indexer filters. Each
            // reported stream carries the entry's stored min and max timestamps.
            if (catalogEntry.hasIndexerFilters || queryRangeOlderThenExistingIndexRanges(catalogEntry.streamId,
                    streamQueryInfo.from())) {
                dataRoutedStreams.add(new DataRoutedStream(catalogEntry.lastKnownStreamTitle(),
                        catalogEntry.streamId(), "data-warehouse", catalogEntry.minTimestamp(),
                        catalogEntry.maxTimestamp()));
            }
        });
        return dataRoutedStreams;
    }

    /**
     * An entry is kept unless min_timestamp >= to or max_timestamp <= from, so spans that only
     * touch the range are excluded. For example, an entry spanning 10..20 is dropped for a query
     * over 20..30, while one spanning 10..21 is kept. Because a negated comparison also matches
     * documents that lack the field, an entry missing either timestamp passes that side of the
     * test.
     */
    private Set<CatalogWithIndexerFilterInfo> aggregateEntry(
            Set<String> streamIds,
            Instant from,
            Instant to) {
        Bson minTimeStampNotAfterTo = Filters.not(Filters.gte("min_timestamp", to));
        Bson maxTimeStampNotBeforeFrom = Filters.not(Filters.lte("max_timestamp", from));
        Bson searchInRange = Filters.and(
                minTimeStampNotAfterTo,
                maxTimeStampNotBeforeFrom
        );

        Bson idsIn = Filters.in("stream_id", streamIds);

        final List<Bson> pipeline = new ArrayList<>();
        pipeline.add(Aggregates.match(Filters.and(idsIn, searchInRange)));
        // stream_id is converted to a string before being compared with the filter rules'
        // stream_id. Only enabled rules whose destination is the indexer are collected.
        pipeline.add(Aggregates.lookup(
                "stream_destination_filters",
                List.of(new Variable<>("catalog_stream_id", doc("$toString", "$stream_id"))),
                List.of(
                        Aggregates.match(Filters.and(
                                Filters.eq("destination_type", "indexer"),
                                Filters.eq("status", StreamDestinationFilterRuleDTO.Status.ENABLED),
                                doc("$expr",
                                        doc("$eq",
                                                List.of(
                                                        "$stream_id",
                                                        "$$catalog_stream_id")))))
                ),
                "all_indexer_filters"));
        // has_indexer_filters is true when the lookup found at least one such rule.
        pipeline.add(Aggregates.addFields(
                new Field<>("has_indexer_filters", new Document("$gt", List.of(new Document("$size", "$all_indexer_filters"), 0)))));
        // The projected snake_case fields map onto the record through its SnakeCaseStrategy, and
        // _id is left out.
        pipeline.add(Aggregates.project(Projections.fields(Projections.include(
                "stream_id", "last_known_stream_title", "min_timestamp", "max_timestamp",
                "has_indexer_filters"), Projections.excludeId())));

        try (final Stream<CatalogWithIndexerFilterInfo> aggregate =
                     catalogService.aggregate(pipeline, CatalogWithIndexerFilterInfo.class)) {
            return aggregate.collect(Collectors.toSet());
        }
    }

    /**
     * Index names starting with "restored-archive-" are excluded, so restored data does not count
     * as live index coverage. A stream with no ranges returns true. Otherwise the begin of the
     * first range in the returned sorted set is compared with the query start; a query starting
     * before that begin returns true.
     */
    private boolean queryRangeOlderThenExistingIndexRanges(final String streamId, final Instant queryFrom) {
        Bson query = Filters.and(
                Filters.regex("index_name", Pattern.compile("^(?!restored-archive-).*")),
                Filters.in("stream_ids", streamId)
        );
        SortedSet<IndexRange> indexRanges = indexRangeService.find(query);
        if (indexRanges == null || indexRanges.isEmpty()) {
            return true;
        }
        Instant firstMessageTimestamp = indexRanges.first().begin().toDate().toInstant();
        return queryFrom.isBefore(firstMessageTimestamp);
    }

    private Document doc(String key, Object value) {
        return new Document(key, value);
    }

    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    record CatalogWithIndexerFilterInfo(String streamId, String lastKnownStreamTitle, Instant minTimestamp,
                                        Instant maxTimestamp, boolean hasIndexerFilters) {
    }
}
