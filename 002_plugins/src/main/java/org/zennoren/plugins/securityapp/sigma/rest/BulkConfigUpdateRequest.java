package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Notifications to add to the event definitions of the rules with these ids.
 */
@AutoValue
public abstract class BulkConfigUpdateRequest {
    public abstract List<String> ids();

    public abstract ImmutableSet<String> notifications();

    public static BulkConfigUpdateRequest create(List<String> ids, Set<String> notifications) {
        return new AutoValue_BulkConfigUpdateRequest(ids, ImmutableSet.copyOf(notifications));
    }
}
