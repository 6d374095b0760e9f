// Stand-in for the host's content pack installer: it checks server version constraints and records installations in memory (no revisions or entities are stored).
package org.graylog2.contentpacks;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.plugin.Version;

@Singleton
public class ContentPackService {
    private final Map<ModelId, List<ContentPackInstallation>> installations = new ConcurrentHashMap<>();

    /** The constraints this server does not meet: server version requirements it does not satisfy. */
    public Set<Constraint> checkConstraints(ContentPackV1 contentPack) {
        return contentPack.constraints().stream()
                .filter(c -> !(c instanceof GraylogVersionConstraint v) || !Version.CURRENT_CLASSPATH.getVersion().satisfies(v.version()))
                .collect(Collectors.toSet());
    }

    /** Records the installation of the revision. */
    public ContentPackInstallation installContentPack(ContentPackV1 contentPack, String comment, String user) {
        final ContentPackInstallation installation = new ContentPackInstallation(contentPack.id());
        installations.computeIfAbsent(contentPack.id(), id -> new CopyOnWriteArrayList<>()).add(installation);
        return installation;
    }

    public List<ContentPackInstallation> findInstallations(ModelId contentPackId) {
        return List.copyOf(installations.getOrDefault(contentPackId, List.of()));
    }

    public void uninstallContentPack(ContentPackInstallation installation) {
        installations.getOrDefault(installation.contentPackId(), new CopyOnWriteArrayList<>()).remove(installation);
    }

    public void deleteContentPack(ModelId contentPackId) {
    }
}
