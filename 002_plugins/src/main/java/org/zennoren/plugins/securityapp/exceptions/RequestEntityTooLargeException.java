package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

/**
 * A call refused for the size of its body; answered with 413.
 */
public class RequestEntityTooLargeException extends ClientErrorException {
    public RequestEntityTooLargeException(String message) {
        super(message, Response.Status.REQUEST_ENTITY_TOO_LARGE);
    }
}
