/*
 * Keeps one archiving configuration per stream in a MongoDB collection, held to one per stream by
 * a unique index on stream_id, and looks them up by id, by stream or all at once. Enabling or
 * disabling streams writes the document of each permitted stream, refreshing its stored title from
 * the stream service, and then posts one cluster event listing the ids of all documents written.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.zennoren.plugins.datawarehouse.DataWarehouseArchivingConfigUpdateEvent;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.streams.StreamService;

/**
 * The per-stream archiving configurations, one per stream, in MongoDB.
 */
@Singleton
public class DataWarehouseConfigurationService {
    public static final String COLLECTION_NAME = "data_warehouse_archiving_config";

    private final MongoCollection<DataWarehouseArchivingConfiguration> collection;
    private final StreamService streamService;
    private final ClusterEventBus clusterEventBus;

    @Inject
    public DataWarehouseConfigurationService(MongoCollections mongoCollections,
                                             StreamService streamService,
                                             ClusterEventBus clusterEventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DataWarehouseArchivingConfiguration.class);
        this.streamService = streamService;
        this.clusterEventBus = clusterEventBus;
        // Created on construction; the unique index makes a second insert for the same stream
        // fail.
        collection.createIndex(Indexes.ascending("stream_id"), new IndexOptions().unique(true));
    }

    public Optional<DataWarehouseArchivingConfiguration> get(String id) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public Optional<DataWarehouseArchivingConfiguration> getByStreamId(String streamId) {
        return Optional.ofNullable(collection.find(Filters.eq("stream_id", streamId)).first());
    }

    public List<DataWarehouseArchivingConfiguration> all() {
        // The stream wraps the query cursor and is closed by try-with-resources once the list is
        // built.
        try (Stream<DataWarehouseArchivingConfiguration> stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    /**
     * Sets the enabled flag of each requested stream that the predicate allows, creating its
     * configuration when it has none, and announces the changed configurations.
     */
    public void enable(Predicate<String> streamPermissionPredicate, DataWarehouseConfigEnableRequest request) {
        // Streams the caller may not change are dropped silently rather than failing the request.
        final List<String> streamIds = request.streamIds().stream().filter(streamPermissionPredicate).toList();
        final Map<String, String> titles = streamService.loadStreamTitles(Set.copyOf(streamIds));
        final List<String> configIds = new ArrayList<>();
        for (String streamId : streamIds) {
            final Optional<DataWarehouseArchivingConfiguration> existing = getByStreamId(streamId);
            // Title preference is the current stream title, then the last stored title, then the
            // stream id itself; a stream missing from the title map and without a configuration is
            // saved with its id as title.
            final String title = titles.getOrDefault(streamId, existing.map(DataWarehouseArchivingConfiguration::lastKnownStreamTitle).orElse(streamId));
            if (existing.isPresent()) {
                final var updated = new DataWarehouseArchivingConfiguration(existing.get().id(), streamId, title, request.enabled());
                // Replacing the whole document keeps its id and rewrites title and flag together.
                collection.replaceOne(MongoUtils.idEq(existing.get().id()), updated);
                configIds.add(existing.get().id());
            } else {
                // The id is generated here so it can go into the event without reading the
                // inserted document back.
                final String id = new ObjectId().toHexString();
                collection.insertOne(new DataWarehouseArchivingConfiguration(id, streamId, title, request.enabled()));
                configIds.add(id);
            }
        }
        // No event is posted when the request listed no streams or every one was filtered out.
        if (!configIds.isEmpty()) {
            clusterEventBus.post(new DataWarehouseArchivingConfigUpdateEvent(configIds));
        }
    }
}
