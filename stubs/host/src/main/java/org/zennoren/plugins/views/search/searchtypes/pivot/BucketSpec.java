// Stand-in for the host's grouping of pivot rows.
package org.zennoren.plugins.views.search.searchtypes.pivot;

public interface BucketSpec {
}
