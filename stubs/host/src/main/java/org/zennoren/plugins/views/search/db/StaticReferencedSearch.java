// Stand-in for the host's reference to a search that plug-in views use, kept so it is never cleaned up.
package org.zennoren.plugins.views.search.db;

public record StaticReferencedSearch(String id) {
}
