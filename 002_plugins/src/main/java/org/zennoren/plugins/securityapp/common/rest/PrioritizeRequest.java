package org.zennoren.plugins.securityapp.common.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import org.zennoren.plugins.securityapp.common.model.Priority;

/**
 * The new order of all priority levels: every existing priority by id, with its new number.
 */
@AutoValue
@JsonAutoDetect
public abstract class PrioritizeRequest {
    @JsonProperty("priorities")
    public abstract List<Priority> priorities();

    @JsonCreator
    public static PrioritizeRequest create(@JsonProperty("priorities") List<Priority> priorities) {
        return new AutoValue_PrioritizeRequest(priorities);
    }
}
