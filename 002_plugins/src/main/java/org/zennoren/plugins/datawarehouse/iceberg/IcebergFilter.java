package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.expressions.Expression;

/**
 * A row filter on a stream table.
 */
public interface IcebergFilter {
    Expression toExpression();

    /**
     * Which rows count by whether the message was also written to the indexer: all of them, only
     * the indexed ones or only those that weren't.
     */
    enum InclusionType {
        BOTH,
        INDEXED,
        NOT_INDEXED
    }
}
