/*
 * Restores one archived index into a new search index and reports the outcome as a scheduler
 * status. run builds a backend from the assisted config and hands it to doRun. doRun tags the
 * current tracing span, resolves the archive index set and derives the restored index name. It
 * then creates the index with the archived mapping, waits for it to become healthy, and lets the
 * backend write documents while sharing the processedDocuments counter. Only a successful,
 * uncancelled restore makes the index read-only, refreshes it and submits an index range job.
 * Audit events mark index creation, failure, cancellation and completion.
 */
package org.zennoren.plugins.archive.job;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.archive.backends.ArchiveBackend;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.tracing.GraylogEnterpriseSemanticAttributes;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobTriggerStatus;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.SystemJobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveRestoreJob {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveRestoreJob.class);

    /**
     * Passed to the backend during restoreArchive and read afterwards only for the final log line;
     * it is created once per instance and never reset.
     */
    private final AtomicLong processedDocuments;
    private final Indices indices;
    private final IndexSetRegistry indexSetRegistry;
    private final IndexTools indexTools;
    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final SystemJobManager systemJobManager;
    private final AuditEventSender auditEventSender;
    private final NodeId nodeId;
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final ArchiveBackendFactory backendFactory;
    private final ObjectMapper objectMapper;
    private final ArchiveBackendConfig backendConfig;
    /**
     * Taken from the archive metadata rather than counted, and used only in log messages.
     */
    private volatile long totalDocuments = 0;
    private final JobExecutionContext jobCtx;


    @Inject
    public ArchiveRestoreJob(final Indices indices,
                             final IndexSetRegistry indexSetRegistry,
                             final IndexTools indexTools,
                             final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                             final SystemJobManager systemJobManager,
                             final AuditEventSender auditEventSender,
                             final NodeId nodeId,
                             final ArchiveIndexSetProvider archiveIndexSetProvider,
                             final ArchiveBackendFactory backendFactory,
                             final ObjectMapper objectMapper,
                             @Assisted final ArchiveBackendConfig backendConfig,
                             @Assisted final JobExecutionContext jobCtx) {
        this.indices = indices;
        this.indexSetRegistry = indexSetRegistry;
        this.indexTools = indexTools;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
        this.auditEventSender = auditEventSender;
        this.nodeId = nodeId;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.backendFactory = backendFactory;
        this.objectMapper = objectMapper;
        this.backendConfig = backendConfig;
        this.jobCtx = jobCtx;
        this.processedDocuments = new AtomicLong(0);
    }

    /**
     * Each call builds a fresh backend from the config supplied when this job was constructed.
     */
    public JobTriggerStatus run(IndexArchiveMetadata metadata) {
        return doRun(metadata, this.backendFactory.create(backendConfig));
    }

    @WithSpan
    private JobTriggerStatus doRun(IndexArchiveMetadata metadata, ArchiveBackend backend) {
        // Attributes are set before any check, so aborted runs still carry the index and backend
        // identity in their trace.
        Span.current()
                .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_INDEX_NAME, metadata.indexName())
                .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_INDEX_SIZE, metadata.indexSize())
                .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_INDEX_DOCUMENT_COUNT, metadata.documentCount())
                .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_ARCHIVE_ID, metadata.archiveId())
                .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_BACKEND_ID, backend.id())
                .setAttribute(GraylogEnterpriseSemanticAttributes.ARCHIVE_BACKEND_TITLE, backend.title());
        // An empty result aborts with ERROR before any index is created or any audit event is
        // sent.
        final Optional<IndexSet> indexSetOptional = this.archiveIndexSetProvider.get();

        if (indexSetOptional.isEmpty()) {
            LOG.warn("Unable to find or create archive index set! Restore aborted!");
            return JobTriggerStatus.ERROR;
        }
        final IndexSet indexSet = indexSetOptional.get();
        // The existence check and every later index call use this derived name, not the archived
        // name.
        final String indexName = indexTools.restoredIndexName(metadata.indexName(), indexSet);
        final ImmutableMap.Builder<String, Object> auditContext = ImmutableMap.<String, Object>builder()
                .put("archiveId", metadata.archiveId())
                .put("indexName", indexName);

        totalDocuments = metadata.documentCount();

        // Returning ERROR here stops the restore from creating over, or writing into, an index
        // that is already present.
        if (indices.exists(indexName)) {
            LOG.warn("Index \"{}\" already exists! Restore aborted!", indexName);
            return JobTriggerStatus.ERROR;
        }
        // The same wrapper is handed to index creation and to the backend.
        final ArchiveIndexSetWrapper indexSetWrapper = new ArchiveIndexSetWrapper(indexSet, indexName);

        LOG.info("Restoring {} documents into index: {}", totalDocuments, indexName);
        // The mapping argument is null when the metadata has none or it cannot be parsed.
        indices.create(indexName, indexSetWrapper, getIndexMapping(metadata));
        // On timeout this throws IllegalStateException out of doRun, so no status is returned, no
        // audit event is sent and the created index is left in place.
        Indices.checkIfHealthy(indices.waitForRecovery(indexName), status -> new IllegalStateException("Timed out waiting for new index to become healthy!"));

        indices.markIndexReopened(indexName);
        // Sent before the backend runs, so a later failure or cancellation follows an already
        // recorded create event.
        auditEventSender.success(AuditActor.system(nodeId), "archive:es_index:create", auditContext.build());

        // Only ArchivingException becomes an ERROR status; any other exception from the backend
        // propagates to the caller.
        try {
            backend.restoreArchive(metadata, indexSetWrapper, jobCtx, processedDocuments);
        } catch (ArchivingException e) {
            LOG.error("Restore of index \"{}\" failed", indexName, e);
            auditEventSender.failure(AuditActor.system(nodeId), "archive:archive_restore_job:stop", auditContext.build());
            return JobTriggerStatus.ERROR;
        }
        // Checked only after the backend returns; a cancelled restore keeps its partly filled
        // index, which stays writable because setReadOnly is skipped.
        if (jobCtx.isCancelled()) {
            LOG.info("Restore of index \"{}\" cancelled.", indexName);
            auditEventSender.success(AuditActor.system(nodeId), "archive:archive_restore_job:stop", auditContext.build());
            return JobTriggerStatus.CANCELLED;
        }

        LOG.info("Restored {} of {} documents into index: {}", processedDocuments.get(), totalDocuments, indexName);
        auditEventSender.success(AuditActor.system(nodeId), "archive:archive:restore", auditContext.build());

        // Reached only on the complete path; the refresh makes the restored documents visible to
        // searches before the range job is submitted.
        indices.setReadOnly(indexName);
        indices.refresh(indexName);
        try {
            // The range job receives every registered index set; a concurrency rejection is only
            // logged, and the status stays COMPLETE.
            this.systemJobManager.submit(this.singleIndexRangeJobFactory.create(indexSetRegistry.getAll(), indexName));
        } catch (SystemJobConcurrencyException e) {
            LOG.error("Unable to trigger index range calculation for index: " + indexName, e);
        }
        return JobTriggerStatus.COMPLETE;
    }

    /**
     * Returns null both when no mapping is stored and when parsing fails for any reason; the
     * failure is logged at info level with the raw mapping text.
     */
    private Map<String, Object> getIndexMapping(IndexArchiveMetadata metadata) {
        if (metadata.indexMapping() == null) {
            return null;
        }
        try {
            return objectMapper.readValue(metadata.indexMapping(), new TypeReference<>() {
            });
        } catch (Exception e) {
            LOG.info("Unable to parse index mapping: {}", metadata.indexMapping(), e);
            // if we are unable to parse the index mapping, we will return null
            return null;
        }
    }

    /**
     * Assisted-inject factory: the caller supplies the backend config and execution context, and
     * injection provides the other constructor arguments.
     */
    public interface Factory {
        ArchiveRestoreJob create(ArchiveBackendConfig backendConfig, JobExecutionContext jobCtx);
    }

}
