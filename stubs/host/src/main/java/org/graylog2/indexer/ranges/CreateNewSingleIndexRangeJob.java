// Stand-in for the host's system job that computes and stores the range of one index.
package org.graylog2.indexer.ranges;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.system.jobs.SystemJob;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CreateNewSingleIndexRangeJob extends SystemJob {
    private static final DateTimeFormatter ES_DATE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

    private final Indices indices;
    private final IndexRangeService indexRangeService;
    private final String indexName;

    private CreateNewSingleIndexRangeJob(Indices indices, IndexRangeService indexRangeService, String indexName) {
        this.indices = indices;
        this.indexRangeService = indexRangeService;
        this.indexName = indexName;
    }

    @Singleton
    public static class Factory {
        private final Indices indices;
        private final IndexRangeService indexRangeService;

        @Inject
        public Factory(Indices indices, IndexRangeService indexRangeService) {
            this.indices = indices;
            this.indexRangeService = indexRangeService;
        }

        public CreateNewSingleIndexRangeJob create(Set<IndexSet> indexSets, String indexName) {
            return new CreateNewSingleIndexRangeJob(indices, indexRangeService, indexName);
        }
    }

    /** The range spans the documents' "timestamp" values; an empty index gets the epoch. */
    @Override
    public void execute() {
        // Scans the in-memory documents directly, where Graylog's job has the index range service
        // compute the range from the index's statistics on the cluster.
        DateTime begin = null;
        DateTime end = null;
        final Set<String> streamIds = new LinkedHashSet<>();
        for (Map<String, Object> document : indices.documents(indexName)) {
            final DateTime timestamp = parse(document.get("timestamp"));
            if (timestamp != null) {
                begin = begin == null || timestamp.isBefore(begin) ? timestamp : begin;
                end = end == null || timestamp.isAfter(end) ? timestamp : end;
            }
            if (document.get("streams") instanceof Collection<?> streams) {
                streams.forEach(stream -> streamIds.add(String.valueOf(stream)));
            }
        }
        final DateTime epoch = new DateTime(0L, DateTimeZone.UTC);
        indexRangeService.save(new IndexRange(indexName, begin == null ? epoch : begin, end == null ? epoch : end,
                DateTime.now(DateTimeZone.UTC), new ArrayList<>(streamIds)));
    }

    private static DateTime parse(Object value) {
        if (value == null) {
            return null;
        }
        final String text = value.toString();
        try {
            return ES_DATE.parseDateTime(text);
        } catch (IllegalArgumentException e) {
            return ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(text);
        }
    }

    @Override
    public void requestCancel() {
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public int maxConcurrency() {
        return 0;
    }

    @Override
    public boolean providesProgress() {
        return false;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public String getDescription() {
        return "Creates the index range of " + indexName;
    }

    @Override
    public String getClassName() {
        return getClass().getCanonicalName();
    }
}
