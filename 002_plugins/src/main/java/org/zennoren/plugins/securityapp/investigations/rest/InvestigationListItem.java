package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.securityapp.investigations.model.Investigation;

/**
 * An investigation as listed next to the events it holds: its id, name and priority number.
 */
public record InvestigationListItem(@JsonProperty("id") String id,
                                    @JsonProperty("name") String name,
                                    @JsonProperty("priority") int priority) {
    public static InvestigationListItem fromInvestigation(Investigation investigation) {
        return new InvestigationListItem(investigation.id(), investigation.name(), investigation.priority());
    }
}
