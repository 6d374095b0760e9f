// Stand-in for the host's search type (one part of a search, e.g. a pivot) and its result.
package org.zennoren.plugins.views.search;

public interface SearchType {
    String id();

    interface Result {
    }
}
