/*
 * Estimates how much archived data a restore would read for a set of streams over a time range.
 * Each stream id is resolved through the catalog service to its entry, and the entry's Iceberg
 * table goes to a reader built on the runtime service's active catalog. The per-stream estimates
 * are summed into one overview, together with the bounds of the range.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimate;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataWarehouseEstimationService {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseEstimationService.class);

    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseReader.Factory readerFactory;

    @Inject
    public DataWarehouseEstimationService(DataWarehouseRuntimeService runtimeService,
                                    DataWarehouseCatalogService catalogService,
                                    DataWarehouseReader.Factory readerFactory) {
        this.runtimeService = runtimeService;
        this.catalogService = catalogService;
        this.readerFactory = readerFactory;
    }

    public SizeEstimatesOverview estimateSize(Set<String> streamIds, TimeRangeFilterExpression timeRangeFilterExpression) {
        final Map<String, SizeEstimate> sizeEstimatesById = new HashMap<>();
        // AtomicLong serves as a counter that the forEach lambda is allowed to update; Set.forEach
        // runs sequentially, so no concurrency is involved.
        final AtomicLong totalRowCount = new AtomicLong(0L);
        final AtomicLong totalSizeBytes = new AtomicLong(0L);
        final AtomicLong totalFilesCount = new AtomicLong(0L);

        // If any stream fails, the exception escapes forEach and the whole estimate is abandoned.
        streamIds.forEach(streamId -> {
            final SizeEstimate estimatedSize = estimateSize(streamId, timeRangeFilterExpression);
            totalRowCount.addAndGet(estimatedSize.rowCount());
            totalSizeBytes.addAndGet(estimatedSize.sizeBytes());
            totalFilesCount.addAndGet(estimatedSize.filesCount());
            sizeEstimatesById.put(streamId, estimatedSize);
        });
        return new SizeEstimatesOverview(
                timeRangeFilterExpression.from(),
                timeRangeFilterExpression.to(),
                sizeEstimatesById,
                totalRowCount.get(),
                totalSizeBytes.get(),
                totalFilesCount.get());
    }

    @VisibleForTesting
    SizeEstimate estimateSize(String streamId, TimeRangeFilterExpression timeRangeFilterExpression) {
        // This lookup sits outside the try below, so an unknown stream id surfaces as
        // IllegalArgumentException rather than as the wrapped RuntimeException.
        final CatalogEntry catalogEntry = catalogService.findByStreamId(streamId)
                .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("Could not find archive with id %s", streamId)));
        final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
        // A stream never synced with a table, or whose identifier was cleared, gets an all-zero
        // estimate with a null table.
        if (tableIdentifier == null) {
            return new SizeEstimate(catalogEntry.lastKnownStreamTitle(), null, 0L, 0L, 0);
        }
        try {
            Optional<IcebergCatalog> optionalActiveCatalog = runtimeService.activeCatalog();
            // Without an active catalog, the estimate is zero but keeps the table identifier, and
            // only a warning is logged.
            if (optionalActiveCatalog.isEmpty()) {
                LOG.warn("No active Data Warehouse catalog");
                return new SizeEstimate(catalogEntry.lastKnownStreamTitle(), tableIdentifier, 0L, 0L, 0);
            }
            IcebergCatalog catalog = optionalActiveCatalog.get();
            final DataWarehouseReader dataWarehouseReader = readerFactory.create(catalog);
            return dataWarehouseReader.estimateTimeRange(catalogEntry.lastKnownStreamTitle(), tableIdentifier, timeRangeFilterExpression);
        } catch (Exception e) {
            LOG.error("Unable to estimate document count for restoring range [{}, {}] from iceberg table \"{}\"",
                    timeRangeFilterExpression.from(),
                    timeRangeFilterExpression.to(),
                    tableIdentifier,
                    e);
            throw new RuntimeException(e);
        }
    }
}
