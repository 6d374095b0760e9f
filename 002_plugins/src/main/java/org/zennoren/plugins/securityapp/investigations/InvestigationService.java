/*
 * Reads and updates investigations in one MongoDB collection and reads or writes their settings
 * through the cluster config service. Priority lookups and renumbering match on the stored
 * priority number, and event lookups match on membership in the events list.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.plugin.cluster.ClusterConfigService;

/**
 * Investigations in "investigations" and their cluster-wide settings.
 */
public class InvestigationService {
    public static final String COLLECTION_NAME = "investigations";

    private final MongoCollection<Investigation> collection;
    private final ClusterConfigService clusterConfigService;

    @Inject
    public InvestigationService(MongoCollections mongoCollections, ClusterConfigService clusterConfigService) {
        // The filters below use Investigation's FIELD_ constants, which name the stored
        // properties.
        this.collection = mongoCollections.collection(COLLECTION_NAME, Investigation.class);
        this.clusterConfigService = clusterConfigService;
    }

    /**
     * The ids of the investigations that have this priority number.
     */
    public List<String> getWithPriority(int priority) {
        // The try block closes the stream when done; the result is an unmodifiable list, empty
        // when no investigation has the number.
        try (Stream<Investigation> stream = MongoUtils.stream(collection.find(Filters.eq(Investigation.FIELD_PRIORITY, priority)))) {
            return stream.map(Investigation::id).toList();
        }
    }

    public void updatePriority(String id, int priority) {
        // An id that matches no document changes nothing and raises no error.
        collection.updateOne(MongoUtils.idEq(id), Updates.set(Investigation.FIELD_PRIORITY, priority));
    }

    /**
     * The investigations that hold this event as evidence.
     */
    public Set<InvestigationListItem> getInvestigationsForEvent(String eventId) {
        // On the array field "events", an equality filter matches every investigation whose list
        // contains the id, e.g. events ["a","b"] match eventId "b".
        try (Stream<Investigation> stream = MongoUtils.stream(collection.find(Filters.eq(Investigation.FIELD_EVENTS, eventId)))) {
            // Items equal in id, name and priority collapse into one entry of the set.
            return stream.map(InvestigationListItem::fromInvestigation).collect(Collectors.toSet());
        }
    }

    /**
     * The stored settings, or the defaults (no default priority) when none were written.
     */
    public InvestigationsConfig getConfig() {
        final InvestigationsConfig config = clusterConfigService.get(InvestigationsConfig.class);
        return config == null ? InvestigationsConfig.createDefault() : config;
    }

    public void updateConfig(InvestigationsConfig config) {
        clusterConfigService.write(config);
    }
}
