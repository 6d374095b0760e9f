/*
 * Immutable value read from the hub's release notes JSON through the create factory, which maps
 * version and release_notes. Unknown keys are ignored.
 */
package org.zennoren.plugins.illuminate.illuminatehub.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Release notes of one bundle version, as served by the content hub.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class HubReleaseNotes {
    @JsonProperty("version")
    public abstract String version();

    @JsonProperty("release_notes")
    public abstract String releaseNotes();

    @JsonCreator
    public static HubReleaseNotes create(@JsonProperty("version") String version,
                                         @JsonProperty("release_notes") String releaseNotes) {
        // AutoValue rejects null, so a response that lacks either key fails to read.
        return new AutoValue_HubReleaseNotes(version, releaseNotes);
    }
}
