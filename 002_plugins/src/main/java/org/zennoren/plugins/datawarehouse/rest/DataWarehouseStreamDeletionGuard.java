/*
 * Vetoes stream deletion while the data warehouse catalog shows the stream is still in use, and
 * allows deletion when no catalog entry exists.
 */
package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.graylog2.streams.StreamDeletionGuard;
import org.graylog2.streams.StreamGuardException;

@Singleton
public class DataWarehouseStreamDeletionGuard implements StreamDeletionGuard {

    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseStreamDeletionGuard(final DataWarehouseCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @Override
    public void checkGuard(final String streamId) throws StreamGuardException {
        Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);
        if (optionalCatalogEntry.isPresent()) {
            final CatalogEntry catalogEntry = optionalCatalogEntry.get();
            // Any one condition blocks deletion: warehouse enabled, a table identifier set, or a
            // positive record count. A null count is treated as no records. For example, disabled
            // with a null identifier and count 0 passes, while count 5 throws.
            if (catalogEntry.dataWareHouseEnabled() || catalogEntry.icebergTableIdentifier() != null || (catalogEntry.recordCount() != null && catalogEntry.recordCount() > 0L)) {
                throw new StreamGuardException("Not able to delete " + catalogEntry.lastKnownStreamTitle() + ". Stream is routing data into the data warehouse. Please disable data warehouse and delete the complete archive");
            }
        }
    }

}
