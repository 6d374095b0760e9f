/*
 * Reads and replaces the global data warehouse configuration under data_warehouse/config,
 * delegating both to the backend service. Reading needs the read permission; updating needs the
 * update permission and is audited.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * The data warehouse configuration over REST.
 */
@Api(value = "DataWarehouse/Config")
@Path("data_warehouse/config")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class DataWarehouseConfigResource extends RestResource implements PluginRestResource {
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseConfigResource(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @GET
    @ApiOperation("Get the data warehouse configuration")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseConfig get() {
        // Returns the configuration as the backend service currently holds it.
        return backendService.getConfig();
    }

    @PUT
    @ApiOperation("Update the data warehouse configuration")
    @AuditEvent(type = DataWarehouseAuditEventTypes.DATA_WAREHOUSE_CONFIGURATION_UPDATE)
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE)
    public DataWarehouseConfig update(@NotNull DataWarehouseConfig config) {
        try {
            // The response body is the value the service's write returns, not the request body as
            // sent.
            return backendService.writeConfig(config);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new BadRequestException(e.getMessage());
        }
    }
}
