package org.zennoren.plugins.archive.capabilities;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The scheduler constraints that archive triggers carry. Archives live in a backend directory that
 * every node reaches, so an archive trigger may run on any node and needs no constraint.
 */
public class ArchiveSchedulerCapabilities {
    public Set<String> getJobConstraints() {
        return ImmutableSet.of();
    }
}
