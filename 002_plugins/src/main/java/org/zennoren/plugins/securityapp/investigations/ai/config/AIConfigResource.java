/*
 * Exposes `/ai/config` for switching AI investigation reports on or off and for reading the
 * current setting. The setting is stored cluster-wide as an `AIClusterConfig` through
 * `ClusterConfigService`. POST and DELETE first check the injected `SearchUser` for admin status.
 * They then write a new `AIClusterConfig` built from true or false. GET returns the stored config
 * to any caller who passes the class-level authentication and license checks.
 */
package org.zennoren.plugins.securityapp.investigations.ai.config;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

@Api("SecurityApp/AI/Config")
@Path("/ai/config")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class AIConfigResource extends RestResource implements PluginRestResource {
    /**
     * Both toggles use this message, so a refused enable and a refused disable read the same.
     */
    private static final String DISABLE_ENABLE_NOT_PERMITTED_MSG = "Only administrator can disable/enable AI functionality";
    private final ClusterConfigService clusterConfigService;

    @Inject
    public AIConfigResource(final ClusterConfigService clusterConfigService) {
        this.clusterConfigService = clusterConfigService;
    }

    @POST
    @Path("/investigations_ai_reports_enabled")
    @ApiOperation(value = "Enables AI Investigations Reports")
    @ApiResponses(
            @ApiResponse(code = 403, message = "User not permitted to enable AI for investigations reports")
    )
    @AuditEvent(type = "investigations:investigation:enableAiReports")
    public void enableInvestigationsAIReport(@Context SearchUser searchUser) {
        // The admin check is done here in code, not by an annotation; the 403 documented above
        // belongs to the else branch.
        if(searchUser.isAdmin()) {
            // Writes a fresh config object from the flag rather than changing the one already
            // stored.
            clusterConfigService.write(new AIClusterConfig(true));
        } else {
            throw new PermissionException(DISABLE_ENABLE_NOT_PERMITTED_MSG);
        }
    }

    @DELETE
    @Path("/investigations_ai_reports_enabled")
    @ApiOperation(value = "Disables AI Investigations Reports")
    @ApiResponses(
            @ApiResponse(code = 403, message = "User not permitted to disable AI for investigations reports")
    )
    @AuditEvent(type = "investigations:investigation:disableAiReports")
    public void disableInvestigationsAIReport(@Context SearchUser searchUser) {
        if(searchUser.isAdmin()) {
            clusterConfigService.write(new AIClusterConfig(false));
        } else {
            throw new PermissionException(DISABLE_ENABLE_NOT_PERMITTED_MSG);
        }
    }

    @GET
    @ApiOperation(value = "Gets AI configuration")
    public AIClusterConfig aiClusterConfig() {
        // Only the class-level authentication and license checks apply here; no admin check.
        return this.clusterConfigService.get(AIClusterConfig.class);
    }
}
