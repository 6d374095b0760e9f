// Stand-in for the host's record of one installation of a content pack revision.
package org.graylog2.contentpacks.model;

import org.joda.time.DateTime;

public record ContentPackInstallation(ModelId contentPackId, int contentPackRevision, String comment, String createdBy,
                                      DateTime createdAt, int entityCount) {
}
