/*
 * Answers a RequestEntityTooLargeException with status 413 and a JSON object whose only field,
 * "message", holds the exception's message.
 */
package org.zennoren.plugins.securityapp.exceptions;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

/**
 * Answers a {@link RequestEntityTooLargeException} with its status and message.
 */
@Provider
public class RequestEntityTooLargeExceptionMapper implements ExceptionMapper<RequestEntityTooLargeException> {
    @Override
    public Response toResponse(RequestEntityTooLargeException exception) {
        // The message must not be null: Map.of rejects null values and throws instead of returning
        // the reply.
        return Response.status(Response.Status.REQUEST_ENTITY_TOO_LARGE)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Map.of("message", exception.getMessage()))
                .build();
    }
}
