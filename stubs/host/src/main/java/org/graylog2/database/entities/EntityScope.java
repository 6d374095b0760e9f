// Stand-in for the host's entity scope: a name and whether entities in it may be changed.
package org.graylog2.database.entities;

public abstract class EntityScope {
    public abstract String getName();

    public abstract boolean isMutable();
}
