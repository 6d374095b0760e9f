/*
 * Builds the Iceberg row filter for a time range, optionally narrowed by the indexed flag. The
 * bounds are passed as ISO-8601 strings from Instant.toString, which Iceberg converts to the
 * timestamp column's type when the expression is bound to the schema.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.time.Instant;

import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.Expressions;

/**
 * Rows whose timestamp lies between from and to (from included, to excluded unless said
 * otherwise), of the given inclusion type.
 */
public record TimeRangeFilterExpression(Instant from, Instant to, IcebergFilter.InclusionType inclusionType,
                                        boolean fromInclusive, boolean toInclusive) implements IcebergFilter {

    public TimeRangeFilterExpression(Instant from, Instant to, IcebergFilter.InclusionType inclusionType) {
        // The default bounds are half-open, [from, to), so two adjacent ranges never return the
        // same row.
        this(from, to, inclusionType, true, false);
    }

    /**
     * All rows in the range, whatever their inclusion type.
     */
    public static TimeRangeFilterExpression of(Instant from, Instant to, boolean fromInclusive, boolean toInclusive) {
        return new TimeRangeFilterExpression(from, to, InclusionType.BOTH, fromInclusive, toInclusive);
    }

    @Override
    public Expression toExpression() {
        final String column = IcebergSchemaRegistry.COLUMN_TIMESTAMP;
        final Expression range = Expressions.and(
                fromInclusive ? Expressions.greaterThanOrEqual(column, from.toString()) : Expressions.greaterThan(column, from.toString()),
                toInclusive ? Expressions.lessThanOrEqual(column, to.toString()) : Expressions.lessThan(column, to.toString()));
        // A null inclusion type is treated as BOTH.
        return switch (inclusionType == null ? InclusionType.BOTH : inclusionType) {
            case BOTH -> range;
            case INDEXED -> Expressions.and(range, Expressions.equal(IcebergSchemaRegistry.COLUMN_INDEXED, true));
            // A row with no indexed value counts as not indexed, so NOT_INDEXED returns it and
            // INDEXED does not.
            case NOT_INDEXED -> Expressions.and(range, Expressions.or(
                    Expressions.isNull(IcebergSchemaRegistry.COLUMN_INDEXED),
                    Expressions.equal(IcebergSchemaRegistry.COLUMN_INDEXED, false)));
        };
    }
}
