/*
 * Exposes the investigation priority levels at /investigations/priorities: listing a page,
 * creating, renaming, renumbering all levels, deleting, and choosing or clearing the default. Each
 * endpoint unwraps its path parameter or body and passes it straight to PriorityService, whose
 * result becomes the JSON reply. The class-level annotations make every endpoint require an
 * authenticated caller and read and write JSON.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.plugins.securityapp.investigations.PriorityService;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * REST endpoints of the investigation priority levels; each hands its call on to the
 * {@link PriorityService}.
 */
@Api("SecurityApp/Investigations/Priorities")
@Path("/investigations/priorities")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PriorityResource extends RestResource implements PluginRestResource {
    /**
     * Injected service behind every endpoint; the resource holds no other state.
     */
    private final PriorityService priorityService;

    @Inject
    public PriorityResource(PriorityService priorityService) {
        this.priorityService = priorityService;
    }

    /**
     * The text of a priority level to create or rename.
     */
    public record PriorityTextRequest(@JsonProperty("text") String text) {
    }

    @GET
    @ApiOperation("Get a paginated list of investigation priorities, the default one marked")
    public PaginatedResponse<PriorityResponse> findPaginated(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                             @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                             @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                             @ApiParam(name = "sort") @QueryParam("sort") @DefaultValue(Priority.FIELD_PRIORITY) String sort,
                                                             @ApiParam(name = "direction", allowableValues = "asc,desc") @QueryParam("direction") @DefaultValue("asc") SortOrder order) {
        // Defaults give page 1 of 15 entries, an empty query, and order by priority number
        // ascending; the predicate keeps every level, and the list is wrapped under the
        // "priorities" key.
        return PaginatedResponse.create("priorities", priorityService.findPaginated(query, page, perPage, order, sort, priority -> true));
    }

    @POST
    @ApiOperation("Create an investigation priority")
    @AuditEvent(type = "investigations:priority:create")
    public Priority create(PriorityTextRequest request) {
        // The body carries only the text; a body without that field passes a null text on to the
        // service.
        return priorityService.create(request.text());
    }

    @PUT
    @Path("/{id}")
    @ApiOperation("Rename an investigation priority")
    @AuditEvent(type = "investigations:priority:update")
    public Priority update(@PathParam("id") String id, PriorityTextRequest request) {
        return priorityService.update(id, request.text());
    }

    /**
     * PUT on the base path, unlike the rename's PUT on /{id}, so the two routes do not clash.
     */
    @PUT
    @ApiOperation("Renumber all investigation priorities; investigations keep their priority levels")
    @AuditEvent(type = "investigations:priority:update")
    public void updatePriorities(PrioritizeRequest request) {
        // As a void method it answers 204 No Content on success.
        priorityService.updatePriorities(request);
    }

    @DELETE
    @Path("/{id}")
    @ApiOperation("Delete an investigation priority; investigations with it get none")
    @AuditEvent(type = "investigations:priority:delete")
    public void delete(@PathParam("id") String id) {
        priorityService.delete(id);
    }

    /**
     * Setting and clearing the default change no level itself, yet both are audited as priority
     * updates.
     */
    @PUT
    @Path("/{id}/default")
    @ApiOperation("Make an investigation priority the default one")
    @AuditEvent(type = "investigations:priority:update")
    public Priority setDefault(@PathParam("id") String id) {
        return priorityService.setDefault(id);
    }

    /**
     * JAX-RS ranks literal path segments above templates, so DELETE /default reaches removeDefault
     * rather than delete with the id "default".
     */
    @DELETE
    @Path("/default")
    @ApiOperation("Leave investigations without a default priority")
    @AuditEvent(type = "investigations:priority:update")
    public void removeDefault() {
        priorityService.removeDefault();
    }
}
