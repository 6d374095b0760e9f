// Stand-in for the host's failure of an event modifier.
package org.zennoren.events.processor.modifier;

public class EventModifierException extends Exception {
    private final boolean critical;
    private final boolean retryable;

    public EventModifierException(String message, boolean critical, boolean retryable, Throwable cause) {
        super(message, cause);
        this.critical = critical;
        this.retryable = retryable;
    }

    public boolean isCritical() {
        return critical;
    }

    public boolean isRetryable() {
        return retryable;
    }
}
