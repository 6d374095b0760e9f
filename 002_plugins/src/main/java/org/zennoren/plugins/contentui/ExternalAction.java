/*
 * Stored and JSON form of a UI action bound to field names: a database id, the action id, a type,
 * a title, the field names and optional free-form options. Jackson reads it through Builder and
 * skips unknown keys. The public FIELD constants are the keys other classes use for the same
 * properties.
 */
package org.zennoren.plugins.contentui;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An action the UI offers on values of the named fields. The action id is unique across all
 * stored actions.
 */
@AutoValue
@JsonDeserialize(builder = ExternalAction.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ExternalAction {
    public static final String FIELD_ID = "id";
    public static final String FIELD_ACTION_ID = "action_id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_FIELD_NAMES = "field_names";
    public static final String FIELD_OPTIONS = "options";

    /**
     * Nullable so that a new action can be built without one; the mongojack annotations map it to
     * the document's _id, held as an ObjectId.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_ACTION_ID)
    public abstract String actionId();

    @JsonProperty(FIELD_TYPE)
    public abstract String type();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_FIELD_NAMES)
    public abstract List<String> fieldNames();

    /**
     * Free-form settings; may be null, and their values are whatever the JSON held.
     */
    @Nullable
    @JsonProperty(FIELD_OPTIONS)
    public abstract Map<String, Object> options();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_ExternalAction.Builder();
        }

        /**
         * The builder repeats the id annotations so that reading a stored document maps _id back
         * into id.
         */
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_ACTION_ID)
        public abstract Builder actionId(String actionId);

        @JsonProperty(FIELD_TYPE)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_FIELD_NAMES)
        public abstract Builder fieldNames(List<String> fieldNames);

        @JsonProperty(FIELD_OPTIONS)
        public abstract Builder options(@Nullable Map<String, Object> options);

        public abstract ExternalAction build();
    }
}
