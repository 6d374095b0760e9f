// Stand-in for the host's hook that changes events before they are stored.
package org.zennoren.events.processor.modifier;

import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;

public interface EventModifier {
    void accept(EventWithContext eventWithContext, EventDefinition eventDefinition) throws EventModifierException;
}
