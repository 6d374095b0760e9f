// Stand-in for the host's event definition as the event processors and modifiers see it.
package org.zennoren.events.processor;

public interface EventDefinition {
    int priority();

    EventProcessorConfig config();
}
