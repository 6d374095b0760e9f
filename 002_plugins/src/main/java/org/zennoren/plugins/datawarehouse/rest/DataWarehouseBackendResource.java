/*
 * Serves list, lookup by id or by title, create, update and delete of data warehouse backends
 * under data_warehouse/backends, each guarded by the read or the update permission, with every
 * write audited. All work is delegated to the backend service. Lookups that find nothing answer
 * 404, and the exceptions the service raises for bad input or a refused change answer 400 with the
 * service's message. Create and update share one save path and differ only in the id they put on
 * the body.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The data warehouse backends over REST.
 */
@Api(value = "DataWarehouse/Backends")
@Path("data_warehouse/backends")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DataWarehouseBackendResource extends RestResource implements PluginRestResource {
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseBackendResource(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @GET
    @ApiOperation("List the backends")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public List<DataWarehouseBackendConfig> list() {
        return backendService.allBackends();
    }

    @GET
    @Path("{id}")
    @ApiOperation("Get a backend")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseBackendConfig get(@PathParam("id") String id) {
        // An unknown id answers 404 rather than an empty body.
        return backendService.getBackend(id).orElseThrow(() -> new NotFoundException("No backend " + id));
    }

    @GET
    @Path("title/{title}")
    @ApiOperation("Get a backend by its title")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseBackendConfig getByTitle(@PathParam("title") String title) {
        // Titles are matched by the service; no match answers 404 naming the title.
        return backendService.findBackendByTitle(title).orElseThrow(() -> new NotFoundException("No backend titled " + title));
    }

    @POST
    @ApiOperation("Create a backend")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_BACKEND_UPDATE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseBackendConfig create(@NotNull DataWarehouseBackendConfig backend) {
        // Clearing the id means any id a client sends in a POST body is ignored, leaving the
        // service to treat the backend as new.
        return save(backend.toBuilder().id(null).build());
    }

    @PUT
    @Path("{id}")
    @ApiOperation("Update a backend")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_BACKEND_UPDATE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseBackendConfig update(@PathParam("id") String id, @NotNull DataWarehouseBackendConfig backend) {
        // The path id replaces whatever id the body carries, so the URL alone decides which
        // backend is updated.
        return save(backend.toBuilder().id(id).build());
    }

    @DELETE
    @Path("{id}")
    @ApiOperation("Delete a backend that holds no data")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_BACKEND_DELETE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseBackendConfig delete(@PathParam("id") String id) {
        try {
            // The service returns the deleted backend, or an empty result for an unknown id, which
            // becomes 404.
            return backendService.deleteBackend(id).orElseThrow(() -> new NotFoundException("No backend " + id));
        } catch (IllegalStateException e) {
            // The service reports a refused delete with IllegalStateException; it is turned into a
            // 400 that carries its message.
            throw new BadRequestException(e.getMessage());
        }
    }

    /**
     * Shared by create and update so both map service errors the same way.
     */
    private DataWarehouseBackendConfig save(DataWarehouseBackendConfig backend) {
        try {
            return backendService.saveBackend(backend);
        } catch (IllegalArgumentException | com.mongodb.MongoException e) {
            throw new BadRequestException(e.getMessage());
        }
    }
}
