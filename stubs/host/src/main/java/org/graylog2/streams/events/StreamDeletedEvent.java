// Stand-in for the host's event, posted on the host's event bus, that a stream was deleted.
package org.graylog2.streams.events;

public record StreamDeletedEvent(String streamId) {
}
