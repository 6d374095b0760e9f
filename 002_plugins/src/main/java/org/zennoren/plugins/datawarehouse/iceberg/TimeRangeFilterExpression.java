package org.zennoren.plugins.datawarehouse.iceberg;

import java.time.Instant;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

/**
 * Rows whose timestamp lies in [from, to), of the given inclusion type.
 */
public record TimeRangeFilterExpression(Instant from, Instant to, IcebergFilter.InclusionType inclusionType) implements IcebergFilter {

    public static TimeRangeFilterExpression of(Instant from, Instant to, IcebergFilter.InclusionType inclusionType) {
        return new TimeRangeFilterExpression(from, to, inclusionType);
    }

    @Override
    public Expression toExpression() {
        final Expression range = Expressions.and(
                Expressions.greaterThanOrEqual(IcebergSchemaRegistry.COLUMN_TIMESTAMP, from.toString()),
                Expressions.lessThan(IcebergSchemaRegistry.COLUMN_TIMESTAMP, to.toString()));
        return switch (inclusionType == null ? InclusionType.BOTH : inclusionType) {
            case BOTH -> range;
            case INDEXED -> Expressions.and(range, Expressions.equal(IcebergSchemaRegistry.COLUMN_INDEXED, true));
            case NOT_INDEXED -> Expressions.and(range, Expressions.or(
                    Expressions.isNull(IcebergSchemaRegistry.COLUMN_INDEXED),
                    Expressions.equal(IcebergSchemaRegistry.COLUMN_INDEXED, false)));
        };
    }
}
