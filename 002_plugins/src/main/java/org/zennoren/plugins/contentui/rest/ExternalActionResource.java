/*
 * Serves REST endpoints under external_actions for listing, reading, creating, updating and
 * deleting External Actions. Every method needs authentication and passes the class-level license
 * check, and most also need a read or edit permission. Each handler calls ExternalActionDbService
 * and turns failures into HTTP errors: a MongoException becomes 500, a duplicate key on writes
 * becomes 400, bad input becomes 400, and an unknown id becomes 404. Create and update both build
 * the stored object through mapRequestToAction and differ only in the database id passed to it.
 */
package org.zennoren.plugins.contentui.rest;

import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.contentui.ExternalAction;
import org.zennoren.plugins.contentui.ExternalActionDbService;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "ExternalActions", description = "Manage External Actions")
@Path("external_actions")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
@RequiresLicense(message = "Could not retrieve Anomaly Detection configuration. A valid Security license was not found.",
        subject = "/license/security")
public class ExternalActionResource extends RestResource implements PluginRestResource {
    private static final Logger LOG = LoggerFactory.getLogger(ExternalActionResource.class);
    /**
     * Format for 400 messages; the caught exception's message fills the placeholder.
     */
    private static final String INVALID_REQUEST = "Invalid request. %s";
    /**
     * Public message shared by the three read endpoints when a MongoException occurs.
     */
    public static final String DB_ERROR_MSG = "Error reading database.";

    private final ExternalActionDbService dbService;

    @Inject
    public ExternalActionResource(ExternalActionDbService dbService) {
        this.dbService = dbService;
    }

    @GET
    @ApiOperation(value = "Get all External Actions")
    @RequiresPermissions("external_actions:read")
    public PaginatedResponse<ExternalAction> getExternalActions(
            @ApiParam(name = "page") final @QueryParam("page") @DefaultValue("1") int page,
            @ApiParam(name = "page_size") final @QueryParam("page_size") @DefaultValue("50") int pageSize) {
        try {
            // page defaults to 1 and page_size to 50; both are passed through unchecked along with
            // the field name action_id. The result is wrapped under the key "entities".
            PaginatedList<ExternalAction> list = dbService.findAll(page, pageSize, "action_id");
            return PaginatedResponse.create("entities", list);
        } catch ( MongoException e ) {
            // Unlike getById, this handler does not log the exception before answering 500.
            throw new ServerErrorException(DB_ERROR_MSG, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @GET
    @Path("{id}")
    @ApiOperation(value = "Get External Action by ID")
    @RequiresPermissions("external_actions:read")
    public ExternalAction getById(
            @ApiParam("id") final @PathParam("id") String id
    ) {
        try {
            // The NotFoundException thrown here is not caught by either handler below, so an
            // unknown id reaches the client as 404.
            return dbService.get(id).orElseThrow(() -> new NotFoundException("External Action not found. " + id));
        } catch ( MongoException e ) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException(DB_ERROR_MSG, Response.Status.INTERNAL_SERVER_ERROR);
        } catch ( IllegalArgumentException | NullPointerException e) {
            // An IllegalArgumentException or NullPointerException from the lookup, such as for a
            // malformed id, is reported as a bad id rather than a server error.
            throw new BadRequestException("Invalid External Action ID. " + id);
        }
    }

    @GET
    @Path("/ui_mapping")
    @ApiOperation(value = "Get External Actions mappings as used by the UI")
    public Map<String, ExternalAction> getExternalActionsMapping() {
        try {
            // Keyed by actionId; when ids collide, the first action streamed wins. For example,
            // two actions both with actionId "lookup" yield one entry holding the earlier one.
            return dbService.streamAll().collect(Collectors.toMap(ExternalAction::actionId, e -> e, (a, b) -> a));
        } catch ( MongoException e ) {
            throw new ServerErrorException(DB_ERROR_MSG, Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    @PUT
    @Path("{id}")
    @ApiOperation(value = "Update an Existing External Action")
    @AuditEvent(type = "content_ui:external_actions:update")
    @RequiresPermissions("external_actions:edit")
    public ExternalAction updateExternalAction(
            @ApiParam("id") final @PathParam("id") String id,
            @ApiParam("action") final ExternalActionRequest request) {
        try {
            // The current record only proves the id exists and supplies its database id; all other
            // fields come from the request, so any field left out of the request is not kept from
            // the stored record.
            ExternalAction current = dbService.get(id).orElseThrow(() -> new NotFoundException("External Action not found: " + id));
            ExternalAction dirty = mapRequestToAction(request, current.id());

            return dbService.save(dirty);
        } catch ( MongoException | IllegalStateException e) {
            LOG.error(e.getMessage(), e);
            // DuplicateKeyException is a MongoException, so it is tested first to give 400 for a
            // repeated action_id; every other database or IllegalStateException failure becomes
            // 500.
            if(e instanceof DuplicateKeyException) {
                throw new BadRequestException("action_id is not unique: " + request.actionId());
            }
            throw new ServerErrorException("Error updating External Action", Response.Status.INTERNAL_SERVER_ERROR);
        } catch ( IllegalArgumentException | NullPointerException e) {
            String error = String.format(Locale.ENGLISH, INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    @POST
    @ApiOperation(value = "Create a new External Action")
    @AuditEvent(type = "content_ui:external_actions:create")
    @RequiresPermissions("external_actions:edit")
    public ExternalAction createExternalAction(
            @ApiParam("action") final ExternalActionRequest request) {
        try {
            // Passes null as the database id, unlike update, which reuses the existing record's
            // id.
            ExternalAction action = mapRequestToAction(request, null);

            return dbService.save(action);
        } catch ( MongoException e) {
            LOG.error(e.getMessage(), e);
            if( e instanceof DuplicateKeyException) {
                throw new BadRequestException("action_id is not unique: " + request.actionId());
            }
            throw new ServerErrorException("Error unexpected saving External Action.", Response.Status.INTERNAL_SERVER_ERROR);
        } catch ( IllegalArgumentException | NullPointerException e) {
            String error = String.format(Locale.ENGLISH, INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    @DELETE
    @Path("{id}")
    @ApiOperation(value = "Delete an existing External Action")
    @AuditEvent(type = "content_ui:external_actions:delete")
    @RequiresPermissions("external_actions:edit")
    public void deleteExternalAction(
            @ApiParam("id") final @PathParam("id") String id) {
        try {
            // Looks the record up first so an unknown id yields 404 instead of a delete that
            // matches nothing.
            ExternalAction action = dbService.get(id).orElseThrow(() -> new NotFoundException("External Action not found. " + id));
            dbService.delete(action);
        } catch ( MongoException e) {
            LOG.error(e.getMessage(), e);
            throw new ServerErrorException("Error unexpected deleting External Action.", Response.Status.INTERNAL_SERVER_ERROR);
        } catch ( IllegalArgumentException e) {
            // Only IllegalArgumentException, for example from a malformed id, is mapped to 400
            // here.
            String error = String.format(Locale.ENGLISH, INVALID_REQUEST, e.getMessage());
            throw new BadRequestException(error);
        }
    }

    /**
     * Copies every field of the request into a new ExternalAction. mongoId is null for create and
     * the existing record's id for update. A null request throws NullPointerException, which both
     * callers turn into 400.
     */
    private static ExternalAction mapRequestToAction(ExternalActionRequest request, String mongoId) {
        return ExternalAction.builder()
                .id(mongoId)
                .actionId(request.actionId())
                .type(request.type())
                .title(request.title())
                .fieldNames(request.fieldNames())
                .options(request.options())
                .build();
    }
}
