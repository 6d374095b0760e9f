// Stand-in for the host's MongoDB connection (the host start points it at the in-memory server).
package org.graylog2.database;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

public class MongoConnection implements AutoCloseable {
    private final MongoClient client;
    private final String databaseName;

    @SuppressWarnings("deprecation")
    public MongoConnection(String uri) {
        final MongoClientURI clientUri = new MongoClientURI(uri);
        this.client = new MongoClient(clientUri);
        this.databaseName = clientUri.getDatabase() == null ? "host" : clientUri.getDatabase();
    }

    @SuppressWarnings("deprecation")
    public DB getDatabase() {
        return client.getDB(databaseName);
    }

    public MongoDatabase getMongoDatabase() {
        return client.getDatabase(databaseName);
    }

    @Override
    public void close() {
        client.close();
    }
}
