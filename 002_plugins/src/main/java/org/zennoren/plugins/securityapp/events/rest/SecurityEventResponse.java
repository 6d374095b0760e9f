/*
 * Response that pairs a security event with the set of investigations holding it; a Set means each
 * investigation appears only once.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;

/**
 * A security event with the investigations that hold it.
 */
public record SecurityEventResponse(@JsonProperty("security_event") SecurityEvent securityEvent,
                                    @JsonProperty("investigations") Set<InvestigationListItem> investigations) {
    /**
     * A static factory with the same arguments as the record constructor; it adds no checks.
     */
    public static SecurityEventResponse create(SecurityEvent securityEvent, Set<InvestigationListItem> investigations) {
        return new SecurityEventResponse(securityEvent, investigations);
    }
}
