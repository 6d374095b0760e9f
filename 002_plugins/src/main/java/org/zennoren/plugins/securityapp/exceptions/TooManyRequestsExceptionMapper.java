/*
 * Answers a TooManyRequestsException with status 429 and a JSON object whose only field,
 * "message", holds the exception's message.
 */
package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/**
 * Answers a {@link TooManyRequestsException} with its status and message.
 */
@Provider
public class TooManyRequestsExceptionMapper implements ExceptionMapper<TooManyRequestsException> {
    @Override
    public Response toResponse(TooManyRequestsException exception) {
        // The message must not be null: Map.of rejects null values and throws instead of returning
        // the reply.
        return Response.status(Response.Status.TOO_MANY_REQUESTS)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Map.of("message", exception.getMessage()))
                .build();
    }
}
