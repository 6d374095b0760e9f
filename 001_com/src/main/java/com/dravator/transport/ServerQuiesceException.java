package com.dravator.transport;

/**
 * The server signalled that it takes no more requests on this connection.
 */
public class ServerQuiesceException extends TransportException {
    private static final long serialVersionUID = 1L;

    public ServerQuiesceException(final String message) {
        super(message);
    }
}
