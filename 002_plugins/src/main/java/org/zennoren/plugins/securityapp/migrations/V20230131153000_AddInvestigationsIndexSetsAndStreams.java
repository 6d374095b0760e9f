/*
 * For each of two kinds of investigation data, upgrade calls getOrCreateStream, which finds an
 * index set config by its prefix or saves a new one, builds the index set from it and sets it up,
 * and then returns the id of a stream bound to that set, reusing one if there is any. Each
 * returned id is written to cluster config as its own record type, so readers can find each stream
 * by the record's class. The index set has to exist before the stream, since the stream stores the
 * set's id and is built with the set.
 */
package org.zennoren.plugins.securityapp.migrations;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.bson.types.ObjectId;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.MongoIndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfigFactory;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Creates an index set and a stream for the log messages added to investigations, and another pair for their
 * events, and stores the streams' ids as {@link InvestigationMessagesStreamConfig} and
 * {@link InvestigationEventsStreamConfig}. An index set found by its prefix, and a stream found on it, are kept,
 * so running it again creates nothing new.
 */
public class V20230131153000_AddInvestigationsIndexSetsAndStreams extends Migration {
    private final IndexSetService indexSetService;
    private final IndexSetConfigFactory indexSetConfigFactory;
    private final MongoIndexSet.Factory mongoIndexSetFactory;
    private final StreamService streamService;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public V20230131153000_AddInvestigationsIndexSetsAndStreams(IndexSetService indexSetService,
                                                                IndexSetConfigFactory indexSetConfigFactory,
                                                                MongoIndexSet.Factory mongoIndexSetFactory,
                                                                StreamService streamService,
                                                                ClusterConfigService clusterConfigService) {
        this.indexSetService = indexSetService;
        this.indexSetConfigFactory = indexSetConfigFactory;
        this.mongoIndexSetFactory = mongoIndexSetFactory;
        this.streamService = streamService;
        this.clusterConfigService = clusterConfigService;
    }

    /**
     * Both records are written on every run, even when nothing was created, so they hold the ids
     * found on this run.
     */
    @Override
    public void upgrade() {
        // The messages' index template is the one the investigations module registers as "investigation_messages".
        clusterConfigService.write(new InvestigationMessagesStreamConfig(getOrCreateStream("investigation_messages",
                "investigation_messages", "Investigation Messages", "Log messages added to investigations")));
        // The events index set is saved with a null template type, unlike the messages one.
        clusterConfigService.write(new InvestigationEventsStreamConfig(getOrCreateStream("investigation_events",
                null, "Investigation Events", "Events added to investigations")));
    }

    private String getOrCreateStream(String indexPrefix, @Nullable String indexTemplateType, String title, String description) {
        // The config returned by save is used below, not the built one, so config.id() is the id
        // the store gave it.
        final IndexSetConfig config = indexSetService.findOne(Filters.eq("index_prefix", indexPrefix))
                .orElseGet(() -> indexSetService.save(indexSetConfigFactory.createDefault()
                        .title(title)
                        .description(description)
                        .indexPrefix(indexPrefix)
                        .indexTemplateType(indexTemplateType)
                        .isRegular(false)
                        .build()));
        final IndexSet indexSet = mongoIndexSetFactory.create(config);
        // This runs for an index set that already existed too, not only for a new one.
        indexSet.setUp();
        final List<Stream> streams = streamService.loadAllWithIndexSet(config.id());
        // With several streams on the set, the first one the service lists is taken.
        if (!streams.isEmpty()) {
            return streams.get(0).getId();
        }
        // A new stream gets a fresh ObjectId, the current UTC time as its creation time and the
        // set's id; the id that save returns is the result.
        return streamService.save(new StreamImpl(new ObjectId(), Map.of(
                "title", title,
                "description", description,
                "disabled", false,
                "created_at", DateTime.now(DateTimeZone.UTC),
                "index_set_id", config.id(),
                "is_default_stream", false), List.of(), List.of(), indexSet));
    }
}
