/*
 * Restores an archive by reading each segment listed in its metadata, in order, from
 * outputPath/archiveId/segment path. Segments marked gzip are decompressed, and each non-blank
 * line is parsed as a JSON object. The documents are bulk indexed into the target index set in
 * batches of up to 500. One batch list is shared across segments, so a batch may hold documents
 * from two segments. The processed counter grows only after a batch indexes with no errors.
 * Cancellation is checked before each full batch and before the last partial one, and read, parse
 * or index failures raise ArchivingException.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.Messages;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Keeps archives in a directory: each archive in a sub-directory named by its id, holding the
 * segment files that its metadata lists. A segment holds one JSON document per line; a
 * document's "_id" field, when present, becomes its id in the restored index.
 */
public class FileSystemArchiveBackend implements ArchiveBackend {
    /**
     * Upper bound of documents per bulk request: 1,250 documents go out as 500, 500, then a final
     * 250.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Each line is parsed into a map; a line that is not a JSON object throws an IOException,
     * which is wrapped below.
     */
    private static final TypeReference<Map<String, Object>> DOCUMENT_TYPE = new TypeReference<>() {};

    private final ArchiveBackendConfig config;
    private final Messages messages;
    private final ObjectMapper objectMapper;

    public FileSystemArchiveBackend(ArchiveBackendConfig config, Messages messages, ObjectMapper objectMapper) {
        this.config = config;
        this.messages = messages;
        this.objectMapper = objectMapper;
    }

    @Override
    public String id() {
        return config.id();
    }

    @Override
    public String title() {
        return config.title();
    }

    @Override
    public void restoreArchive(IndexArchiveMetadata metadata,
                               IndexSet targetIndexSet,
                               JobExecutionContext jobCtx,
                               AtomicLong processedDocuments) throws ArchivingException {
        final Path archiveDir = Paths.get(config.outputPath()).resolve(metadata.archiveId());
        final List<IndexingRequest> batch = new ArrayList<>(BATCH_SIZE);
        for (IndexArchiveSegment segment : metadata.segments()) {
            final Path segmentFile = archiveDir.resolve(segment.path());
            // Try-with-resources closes the reader and the stream beneath it, gzip included, also
            // when cancellation returns early.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(open(segment, segmentFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Blank lines, such as a trailing empty line, are skipped instead of failing
                    // the parse.
                    if (line.isBlank()) {
                        continue;
                    }
                    batch.add(IndexingRequest.create(targetIndexSet, toIndexable(objectMapper.readValue(line, DOCUMENT_TYPE))));
                    if (batch.size() >= BATCH_SIZE) {
                        // Cancellation is only seen once a batch is full; the full batch is then
                        // dropped unindexed, and earlier batches stay indexed and counted.
                        if (jobCtx.isCancelled()) {
                            return;
                        }
                        index(batch, processedDocuments);
                    }
                }
            } catch (IOException e) {
                // Wraps read and parse errors with the segment's path; the rest of the segments
                // are not read.
                throw new ArchivingException(f("Unable to read archive segment <%s>", segmentFile), e);
            }
        }
        // Sends the partial batch left after the last segment, such as the final 250 of 1,250,
        // unless the job was cancelled.
        if (!batch.isEmpty() && !jobCtx.isCancelled()) {
            index(batch, processedDocuments);
        }
    }

    private InputStream open(IndexArchiveSegment segment, Path segmentFile) throws IOException {
        final InputStream in = Files.newInputStream(segmentFile);
        // Compression is compared by equals with the gzip constant; any other value is read as
        // plain text.
        return IndexArchiveSegment.COMPRESSION_GZIP.equals(segment.compressionType()) ? new GZIPInputStream(in) : in;
    }

    private void index(List<IndexingRequest> batch, AtomicLong processedDocuments) throws ArchivingException {
        // The size of the errors list is the number of documents that failed in this bulk request.
        final int failures = messages.bulkIndexRequests(batch, false).errors().size();
        if (failures > 0) {
            // Throws before counting or clearing, so none of a failed batch is added to
            // processedDocuments; for example, "Unable to index 3 of 500 restored documents".
            throw new ArchivingException(f("Unable to index %d of %d restored documents", failures, batch.size()));
        }
        processedDocuments.addAndGet(batch.size());
        // Clearing lets the same list collect the next batch; without it, indexed documents would
        // be sent again.
        batch.clear();
    }

    private static Indexable toIndexable(Map<String, Object> document) {
        // Copies the parsed map so "_id" can be removed and kept out of the indexed fields.
        final Map<String, Object> fields = new HashMap<>(document);
        final Object id = fields.remove("_id");
        // A non-string id uses toString, so the number 42 becomes "42"; a document without "_id"
        // gets a random UUID, so restoring it twice yields two copies.
        final String documentId = id == null ? UUID.randomUUID().toString() : id.toString();
        return new Indexable() {
            @Override
            public String getId() {
                return documentId;
            }

            @Override
            public Map<String, Object> toElasticSearchObject() {
                return fields;
            }
        };
    }
}
