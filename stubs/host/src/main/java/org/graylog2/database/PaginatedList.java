// Stand-in for the host's page of database results with its pagination facts.
package org.graylog2.database;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ForwardingList;

import java.util.List;
import java.util.Optional;

public class PaginatedList<E> extends ForwardingList<E> {
    private final List<E> delegate;
    private final PaginationInfo paginationInfo;
    private final Long grandTotal;

    public PaginatedList(List<E> delegate, int total, int page, int perPage) {
        this(delegate, total, page, perPage, null);
    }

    public PaginatedList(List<E> delegate, int total, int page, int perPage, Long grandTotal) {
        this.delegate = delegate;
        this.paginationInfo = new PaginationInfo(total, delegate.size(), page, perPage);
        this.grandTotal = grandTotal;
    }

    @Override
    public List<E> delegate() {
        return delegate;
    }

    public PaginationInfo pagination() {
        return paginationInfo;
    }

    public Optional<Long> grandTotal() {
        return Optional.ofNullable(grandTotal);
    }

    public record PaginationInfo(@JsonProperty("total") int total,
                                 @JsonProperty("count") int count,
                                 @JsonProperty("page") int page,
                                 @JsonProperty("per_page") int perPage) {
    }
}
