package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

/**
 * A call refused for its rate; answered with 429.
 */
public class TooManyRequestsException extends ClientErrorException {
    public TooManyRequestsException(String message) {
        super(message, Response.Status.TOO_MANY_REQUESTS);
    }
}
