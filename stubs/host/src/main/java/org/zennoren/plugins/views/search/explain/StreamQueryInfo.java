// Stand-in for the host's facts of a search that explainers look at: streams, query and time range.
package org.zennoren.plugins.views.search.explain;

import java.time.Instant;
import java.util.Optional;
import java.util.Set;

public record StreamQueryInfo(Optional<Set<String>> requestedStreams, Set<String> readableStreams,
                              boolean isEmptyQuery, Instant from, Instant to) {
}
