// Stand-in for the host's pivot result: per row its bucket keys and series values.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import java.util.List;

import org.zennoren.plugins.views.search.SearchType;

public record PivotResult(String id, List<Row> rows, long total) implements SearchType.Result {
    public record Row(List<String> key, List<Value> values) {
    }

    public record Value(List<String> key, Object value) {
    }
}
