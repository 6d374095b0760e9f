// Stand-in for the host's metric computed per pivot row.
package org.zennoren.plugins.views.search.searchtypes.pivot;

public interface SeriesSpec {
}
