// Stand-in for the host's store of event notifications, on MongoDB.
package org.zennoren.events.notifications;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBNotificationService {
    public static final String COLLECTION_NAME = "event_notifications";

    private final MongoUtils<NotificationDto> utils;

    @Inject
    public DBNotificationService(MongoCollections mongoCollections) {
        final MongoCollection<NotificationDto> collection = mongoCollections.collection(COLLECTION_NAME, NotificationDto.class);
        this.utils = mongoCollections.utils(collection);
    }

    public Optional<NotificationDto> get(String id) {
        return utils.getById(id);
    }
}
