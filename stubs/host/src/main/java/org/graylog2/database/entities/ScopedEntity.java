// Stand-in for the host's base of MongoDB entities that carry an entity scope.
package org.graylog2.database.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public abstract class ScopedEntity {
    public static final String FIELD_SCOPE = "_scope";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(FIELD_SCOPE)
    public abstract String scope();
}
