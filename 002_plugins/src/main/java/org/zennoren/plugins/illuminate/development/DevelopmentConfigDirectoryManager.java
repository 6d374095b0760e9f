/*
 * Keeps pipelines as JSON files in the pipelines subdirectory of the configured directory and
 * reads them back. The id is the file name, so saving, listing and deleting all use the same
 * id-to-path mapping. The directory is created only on save, and listing a directory that does not
 * exist gives an empty result.
 */
package org.zennoren.plugins.illuminate.development;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;

/**
 * The configuration directory of Illuminate development mode. Pipelines are kept there as one
 * JSON file each, "pipelines/&lt;id&gt;.json", so they can be edited on disk.
 */
public class DevelopmentConfigDirectoryManager {
    private static final String PIPELINES_DIR = "pipelines";
    private static final String JSON_SUFFIX = ".json";

    private final Path pipelinesDir;
    private final ObjectMapper objectMapper;

    @Inject
    public DevelopmentConfigDirectoryManager(@Named("illuminate_development_config_dir") String configDir,
                                             ObjectMapper objectMapper) {
        this.pipelinesDir = Path.of(configDir).resolve(PIPELINES_DIR);
        this.objectMapper = objectMapper;
    }

    /**
     * Writes the pipeline, giving it a new id when it has none, and returns what was written.
     */
    public PipelineDao savePipeline(PipelineDao pipeline) {
        // A pipeline without an id gets a new ObjectId as a 24-character hex string. The copy with
        // that id is written and returned, so the caller learns the id.
        final PipelineDao toSave = pipeline.id() != null ? pipeline
                : new PipelineDao(new ObjectId().toHexString(), pipeline.title(), pipeline.description(), pipeline.source());
        try {
            // Runs on every save because the directory may not exist yet. A directory that already
            // exists is left as it is.
            Files.createDirectories(pipelinesDir);
            // writeValue replaces any file that is already there, so saving with an existing id
            // overwrites that pipeline.
            objectMapper.writeValue(pipelineFile(toSave.id()).toFile(), toSave);
            return toSave;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Collection<PipelineDao> getPipelines() {
        // A missing directory only means that nothing has been saved yet.
        if (!Files.isDirectory(pipelinesDir)) {
            return List.of();
        }
        final List<PipelineDao> pipelines = new ArrayList<>();
        try (Stream<Path> files = Files.list(pipelinesDir)) {
            // Only .json files are read, in path order, so the result follows the string order of
            // the ids. One unreadable file fails the whole listing.
            for (Path file : files.filter(f -> f.toString().endsWith(JSON_SUFFIX)).sorted().toList()) {
                pipelines.add(objectMapper.readValue(file.toFile(), PipelineDao.class));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return pipelines;
    }

    public void deletePipeline(String id) {
        try {
            // Deleting an id that has no file does nothing.
            Files.deleteIfExists(pipelineFile(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path pipelineFile(String id) {
        return pipelinesDir.resolve(id + JSON_SUFFIX);
    }
}
