// Stand-in for the host's failure of an event modifier.
package org.zennoren.events.processor.modifier;

public class EventModifierException extends Exception {
    public EventModifierException(String message, boolean critical, boolean retryable, Throwable cause) {
        super(message, cause);
    }
}
