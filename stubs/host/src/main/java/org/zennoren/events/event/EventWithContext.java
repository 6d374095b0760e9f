// Stand-in for the host's event with what it was raised from: the message, and data the event modifiers prepared.
package org.zennoren.events.event;

import java.util.Map;
import java.util.Optional;

import org.graylog2.plugin.Message;

public record EventWithContext(Event event, Optional<Message> messageContext, Map<String, Object> eventModifierState) {
    public static EventWithContext create(Event event, Message message) {
        return new EventWithContext(event, Optional.ofNullable(message), Map.of());
    }
}
