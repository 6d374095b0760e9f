package org.zennoren.plugins.security.teams.sync;

import javax.annotation.Nullable;

/**
 * A group read from a remote directory; team sync keeps one team per remote group.
 */
public interface RemoteGroup {
    /**
     * The group's ID in the remote directory.
     */
    String id();

    String name();

    @Nullable
    String description();
}
