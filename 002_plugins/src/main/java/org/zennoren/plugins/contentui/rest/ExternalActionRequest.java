/*
 * Request body for creating or updating an external action. Every property is nullable, and
 * unknown keys, including an id, are ignored.
 */
package org.zennoren.plugins.contentui.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.zennoren.plugins.contentui.ExternalAction;

/**
 * The body of a create or update. Every field may be missing here; the resource turns a missing
 * required field into a 400 when it builds the action.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class ExternalActionRequest {
    /**
     * Uses ExternalAction's key constants, so the request and the stored action share JSON names
     * such as action_id.
     */
    @Nullable
    @JsonProperty(ExternalAction.FIELD_ACTION_ID)
    public abstract String actionId();

    @Nullable
    @JsonProperty(ExternalAction.FIELD_TYPE)
    public abstract String type();

    @Nullable
    @JsonProperty(ExternalAction.FIELD_TITLE)
    public abstract String title();

    /**
     * Null when the key is absent, which differs from an empty list.
     */
    @Nullable
    @JsonProperty(ExternalAction.FIELD_FIELD_NAMES)
    public abstract List<String> fieldNames();

    @Nullable
    @JsonProperty(ExternalAction.FIELD_OPTIONS)
    public abstract Map<String, Object> options();

    /**
     * Builds the request as given, with no defaults or checks; a body of {} yields a request whose
     * five properties are all null.
     */
    @JsonCreator
    public static ExternalActionRequest create(@JsonProperty(ExternalAction.FIELD_ACTION_ID) @Nullable String actionId,
                                               @JsonProperty(ExternalAction.FIELD_TYPE) @Nullable String type,
                                               @JsonProperty(ExternalAction.FIELD_TITLE) @Nullable String title,
                                               @JsonProperty(ExternalAction.FIELD_FIELD_NAMES) @Nullable List<String> fieldNames,
                                               @JsonProperty(ExternalAction.FIELD_OPTIONS) @Nullable Map<String, Object> options) {
        return new AutoValue_ExternalActionRequest(actionId, type, title, fieldNames, options);
    }
}
