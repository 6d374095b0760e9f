/*
 * Links spotlight packs to the content pack service. A caller parses the shipped JSON into a
 * ContentPackV1, may check its unmet constraints, and then installs it. Removal goes by content
 * pack id. Parsing uses the injected ObjectMapper, and every other call is passed on to
 * ContentPackService.
 */
package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Set;

import org.graylog2.contentpacks.ContentPackService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.constraints.Constraint;

/**
 * Installs and removes the content packs that spotlight packs ship.
 */
public class IlluminateContentPackInstaller {
    private final ContentPackService contentPackService;
    private final ObjectMapper objectMapper;

    @Inject
    public IlluminateContentPackInstaller(ContentPackService contentPackService, ObjectMapper objectMapper) {
        this.contentPackService = contentPackService;
        this.objectMapper = objectMapper;
    }

    public ContentPackV1 contentPackFromStream(InputStream contentPackJson) {
        try {
            return objectMapper.readValue(contentPackJson, ContentPackV1.class);
        } catch (IOException e) {
            // Any read or parse failure becomes an UncheckedIOException with a fixed message, and
            // the cause keeps the parser's details.
            throw new UncheckedIOException("Invalid content pack file", e);
        }
    }

    public Set<Constraint> getUnmetConstraints(ContentPackV1 contentPack) {
        // This only reports the unmet constraints. install does not call it, so a caller who wants
        // unmet constraints to stop installation must check them first.
        return contentPackService.checkConstraints(contentPack);
    }

    public ContentPackInstallation install(ContentPackV1 contentPack, String comment, String user) {
        return contentPackService.installContentPack(contentPack, comment, user);
    }

    /**
     * Removes every installation of the content pack and all its stored revisions.
     */
    public void uninstallAllRevisions(String contentPackId) {
        final ModelId id = ModelId.of(contentPackId);
        // Installations are removed before the pack itself is deleted. If there are no
        // installations, only the delete runs.
        contentPackService.findInstallations(id).forEach(contentPackService::uninstallContentPack);
        contentPackService.deleteContentPack(id);
    }
}
