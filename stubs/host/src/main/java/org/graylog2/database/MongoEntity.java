// Stand-in for the host's interface of stored entities that carry an id.
package org.graylog2.database;

public interface MongoEntity {
    String id();
}
