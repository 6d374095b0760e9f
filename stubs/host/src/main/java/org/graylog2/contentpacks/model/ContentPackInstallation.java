// Stand-in for the host's record of one installation of a content pack revision.
package org.graylog2.contentpacks.model;

public record ContentPackInstallation(ModelId contentPackId) {
}
