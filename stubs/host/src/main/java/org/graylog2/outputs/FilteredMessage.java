// Stand-in for the host's message after stream routing: the destinations and, for each, the streams routed there.
package org.graylog2.outputs;

import java.util.Map;
import java.util.Set;

import org.graylog2.plugin.Message;

public record FilteredMessage(Message message, Map<String, Set<String>> destinations) {
}
