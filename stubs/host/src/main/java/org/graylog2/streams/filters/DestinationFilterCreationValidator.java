// Stand-in for the host's check run before a stream destination filter is created.
package org.graylog2.streams.filters;

import java.util.Optional;

public interface DestinationFilterCreationValidator {
    /** An error message when a filter for this destination can't be created. */
    Optional<String> validate(String destinationType);
}
