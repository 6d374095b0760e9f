/*
 * Deletes data from Iceberg tables in list order, either dropping each table or committing a row
 * delete over an inclusive timestamp range, and reports percentage progress after each table. A
 * missing table, UnsupportedOperationException or ValidationException becomes an
 * IllegalArgumentException that stops the loop, and earlier tables keep their changes.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.base.Stopwatch;
import com.google.common.primitives.Ints;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.ValidationException;
import org.apache.iceberg.expressions.Expressions;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseDeletionOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseDeletionOperation.class);

    public void deleteArchive(IcebergCatalog catalog, List<TableIdentifier> tableIdentifiers, @Nullable Instant from, @Nullable Instant to, boolean fullDelete, Consumer<Integer> progressCallback) throws IllegalArgumentException {
        final int totalArchives = tableIdentifiers.size();
        long processedArchives = 0;

        for (TableIdentifier tableIdentifier : tableIdentifiers) {

            // Existence is checked before loading. The first missing table aborts the rest of the
            // list.
            if (!catalog.tableExists(tableIdentifier)) {
                throw new IllegalArgumentException(StringUtils.f("Archive <%s> doesn't exist.", tableIdentifier));
            }

            try {
                Stopwatch sw = Stopwatch.createStarted();

                final Table table = catalog.loadTable(tableIdentifier);
                if (fullDelete) {
                    catalog.dropTable(tableIdentifier);
                } else {
                    // In range mode both bounds must be non-null. A null raises
                    // NullPointerException, which the catch below does not convert.
                    doDelete(Objects.requireNonNull(from), Objects.requireNonNull(to), table);
                }

                // processed*100/total with integer division: for 3 tables this gives 33, 66, then
                // 100. The long product cannot overflow, and saturatedCast clamps the result into
                // an int.
                progressCallback.accept(Ints.saturatedCast(((processedArchives += 1) * 100L) / totalArchives));
                sw.stop();

                LOG.info("Finished {}deletion of archive <{}> in {} ", fullDelete ? "full " : "", tableIdentifier, sw.elapsed());
            } catch (UnsupportedOperationException | ValidationException ex) {
                throw new IllegalArgumentException("Archive deletion failed for %s. %s".formatted(tableIdentifier, ex.getLocalizedMessage()), ex);
            }
        }

        // Also sent for an empty list, where the loop body never runs and so no division by zero
        // occurs.
        progressCallback.accept(100);
    }

    /**
     * Deletes rows whose "timestamp" lies between the ISO-8601 strings of from and to, both ends
     * inclusive, in one committed operation. Iceberg throws ValidationException when the filter
     * cannot remove whole data files.
     */
    private static void doDelete(Instant from, Instant to, Table table) {
        table.newDelete()
                .deleteFromRowFilter(
                        Expressions.and(
                                Expressions.greaterThanOrEqual("timestamp", from.toString()),
                                Expressions.lessThanOrEqual("timestamp", to.toString()))
                )
                .commit();
    }

}
