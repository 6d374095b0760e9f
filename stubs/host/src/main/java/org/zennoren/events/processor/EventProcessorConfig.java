// Stand-in for the host's configuration of an event processor, named by its type.
package org.zennoren.events.processor;

public interface EventProcessorConfig {
    String type();
}
