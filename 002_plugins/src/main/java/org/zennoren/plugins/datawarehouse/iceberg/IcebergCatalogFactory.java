/*
 * Builds a MongoDB-backed Iceberg catalog from the active backend's settings and wraps it in
 * DefaultIcebergCatalog, together with the backend id and the JSON mapper. Each call to create
 * opens a new catalog, which the caller then holds and closes.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;

/**
 * Opens the Iceberg catalog of the active backend.
 */
public class IcebergCatalogFactory {
    private final MongoConnection mongoConnection;
    private final ClusterEventBus clusterEventBus;
    private final ObjectMapper objectMapper;

    @Inject
    public IcebergCatalogFactory(MongoConnection mongoConnection, ClusterEventBus clusterEventBus, ObjectMapper objectMapper) {
        this.mongoConnection = mongoConnection;
        this.clusterEventBus = clusterEventBus;
        this.objectMapper = objectMapper;
    }

    public IcebergCatalog create(DataWarehouseIcebergSettingsProvider.IcebergSettings settings) {
        // The catalog name carries the backend id, for example "data-warehouse-b1" for backend b1,
        // so catalogs of different backends have distinct names.
        final MongoDBCatalog catalog = new MongoDBCatalog("data-warehouse-" + settings.backendId(), settings.warehouseLocation(),
                settings.tableProperties(), mongoConnection.getMongoDatabase(), clusterEventBus);
        return new DefaultIcebergCatalog(catalog, settings.backendId(), objectMapper);
    }
}
