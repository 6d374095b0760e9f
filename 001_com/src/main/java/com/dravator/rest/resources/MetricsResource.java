/*
 * Serves GET v1/stats as JSON by collecting every metric in the MetricsRegistry singleton into a
 * list at request time and wrapping it with MetricsResponse.delayed.
 */
package com.dravator.rest.resources;

import com.dravator.metrics.MetricsRegistry;
import com.dravator.rest.MetricsResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.stream.Collectors;

@Path("v1")
public class MetricsResource {
    @GET
    @Path("/stats")
    @Produces(MediaType.APPLICATION_JSON)
    public MetricsResponse getAll() {
        return MetricsResponse.delayed(MetricsRegistry.instance()
                .stream()
                .collect(Collectors.toList()));
    }
}
