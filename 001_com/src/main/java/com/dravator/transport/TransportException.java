/*
 * Wraps a failure to send a request or to receive its response in a checked exception. The two
 * factories put the direction in front of the cause's message and keep the cause. The protected
 * constructors leave other messages to subclasses.
 */
package com.dravator.transport;

/**
 * A request could not be sent, or its response could not be received.
 */
public class TransportException extends Exception {
    private static final long serialVersionUID = 1L;

    protected TransportException(final String message) {
        super(message);
    }

    protected TransportException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * The cause's message is joined in as text, so a cause with no message gives a message that
     * ends in "null".
     */
    public static TransportException send(final Throwable cause) {
        return new TransportException("Failed to send request: " + cause.getMessage(), cause);
    }

    public static TransportException recv(final Throwable cause) {
        return new TransportException("Failed to receive response: " + cause.getMessage(), cause);
    }
}
