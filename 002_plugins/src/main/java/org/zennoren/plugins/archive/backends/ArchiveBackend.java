package org.zennoren.plugins.archive.backends;

import java.util.concurrent.atomic.AtomicLong;

import org.zennoren.plugins.archive.exceptions.ArchivingException;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.IndexSet;

/**
 * A place where index archives are kept.
 */
public interface ArchiveBackend {
    String id();

    String title();

    /**
     * Writes the documents of the archive's segments into the given index set's write index,
     * counting each written document in processedDocuments. Stops early once the job is cancelled.
     */
    void restoreArchive(IndexArchiveMetadata metadata,
                        IndexSet targetIndexSet,
                        JobExecutionContext jobCtx,
                        AtomicLong processedDocuments) throws ArchivingException;
}
