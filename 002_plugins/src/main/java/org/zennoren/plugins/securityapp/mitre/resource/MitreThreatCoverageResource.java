/*
 * Serves GET /security/threat_coverage to any authenticated user and returns, as JSON, the
 * MitreNode tree that the injected MitreStatusService builds; the resource holds no state besides
 * that service.
 */
package org.zennoren.plugins.securityapp.mitre.resource;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.zennoren.plugins.securityapp.mitre.MitreNode;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;

/**
 * The threat coverage of the active bundle.
 */
@Api(value = "SecurityApp/ThreatCoverage", description = "Threat coverage of the active content bundle")
@Path("/security/threat_coverage")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
public class MitreThreatCoverageResource extends RestResource implements PluginRestResource {
    private final MitreStatusService mitreStatusService;

    @Inject
    public MitreThreatCoverageResource(MitreStatusService mitreStatusService) {
        this.mitreStatusService = mitreStatusService;
    }

    /**
     * Each request calls the service anew; the tree, its counts and any failure come from there.
     */
    @GET
    @ApiOperation("The threat coverage tree from tactics to sub-techniques")
    public MitreNode status() {
        return mitreStatusService.status();
    }
}
