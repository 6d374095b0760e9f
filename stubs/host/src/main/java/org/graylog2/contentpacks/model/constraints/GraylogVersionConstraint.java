// Stand-in for the host's constraint on the server version that installs a content-pack entity.
package org.graylog2.contentpacks.model.constraints;

import org.graylog2.plugin.Version;

public record GraylogVersionConstraint(String version) implements Constraint {
    /** The server version at or above the given one. */
    public static GraylogVersionConstraint of(Version version) {
        return new GraylogVersionConstraint(">=" + version);
    }
}
