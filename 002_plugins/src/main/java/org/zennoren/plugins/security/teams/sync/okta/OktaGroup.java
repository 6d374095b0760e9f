/*
 * Adapts an Okta SDK Group to the RemoteGroup view that team sync uses, and to the per-group entry
 * of a team-sync test result. Every accessor reads the wrapped group live; nothing is copied at
 * construction.
 */
package org.zennoren.plugins.security.teams.sync.okta;

import com.okta.sdk.resource.model.Group;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;

/**
 * An Okta group as a remote group. Two instances are equal when they have the same Okta ID.
 */
public class OktaGroup implements RemoteGroup {
    private static final String EMBEDDED_STATS = "stats";

    private final Group group;

    public OktaGroup(Group group) {
        this.group = group;
    }

    @Override
    public String id() {
        return group.getId();
    }

    @Override
    public String name() {
        // A group without a profile is named by its ID, so ID g1 gives name g1 and the synced team
        // still gets a non-null name.
        return group.getProfile() == null ? group.getId() : group.getProfile().getName();
    }

    @Nullable
    @Override
    public String description() {
        return group.getProfile() == null ? null : group.getProfile().getDescription();
    }

    /**
     * The group with the statistics Okta embeds when groups are listed with stats expanded.
     */
    @SuppressWarnings("unchecked")
    public TeamSyncBackendTestGroupResult toGroupTestResponse() {
        // A missing embedded map, a missing stats entry or a stats value that is not a map all
        // give an empty stats map.
        final Object stats = group.getEmbedded() == null ? null : group.getEmbedded().get(EMBEDDED_STATS);
        return TeamSyncBackendTestGroupResult.create(id(), name(), description(),
                stats instanceof Map<?, ?> statsMap ? (Map<String, Object>) statsMap : Map.of());
    }

    @Override
    public boolean equals(Object o) {
        // Name and description are ignored, so a set of groups keeps one entry per Okta ID even
        // when two copies differ in name.
        return o instanceof OktaGroup other && Objects.equals(id(), other.id());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id());
    }

    @Override
    public String toString() {
        return "OktaGroup{id=" + id() + ", name=" + name() + "}";
    }
}
