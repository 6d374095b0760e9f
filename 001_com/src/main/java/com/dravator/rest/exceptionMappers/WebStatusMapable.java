package com.dravator.rest.exceptionMappers;

import jakarta.ws.rs.core.Response;

/**
 * Allows an exception to define the web status code it maps to, as returned by
 * {@link WebStatusMapable#getWebStatus()}.
 *
 */
public interface WebStatusMapable {
	Response.Status getWebStatus();
}
