// Stand-in for the host's base of stored objects: an object with its database id.
package org.graylog2.plugin.database;

public interface Persisted {
    String getId();
}
