/*
 * Exposes the data_warehouse REST endpoints for listing archives, reading and toggling per-stream
 * archiving configuration, scheduling optimize, retrieval and deletion jobs, estimating restore
 * sizes, reporting job progress and cancelling jobs. Most handlers are gated by a plugin-level
 * permission annotation and then narrowed by stream access. Endpoints taking one stream id reject
 * the call outright with 403, while bulk endpoints silently drop ids through
 * streamPermissionPredicate before delegating to one of the three injected services. Unparsable
 * timestamps and invalid arguments become 400, missing items 404, and unexpected scheduling
 * failures in retrieve 500. Scheduling endpoints answer 202 Accepted once the work is queued.
 */
package org.zennoren.plugins.datawarehouse.rest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datawarehouse.DataWarehouseEstimationService;
import org.zennoren.plugins.datawarehouse.DataWarehouseJobProgress;
import org.zennoren.plugins.datawarehouse.DataWarehouseService;
import org.zennoren.plugins.datawarehouse.archive.SizeEstimatesOverview;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.security.RestPermissions;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "DataWarehouse", description = "Manage data warehouse", tags = {"cloud"})
@Path("data_warehouse")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class DataWarehouseResource extends RestResource implements PluginRestResource {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseResource.class);

    private final DataWarehouseService dataWarehouseService;
    private final DataWarehouseEstimationService dataWarehouseEstimationService;
    private final DataWarehouseConfigurationService dataWarehouseConfigurationService;

    @Inject
    public DataWarehouseResource(final DataWarehouseService dataWarehouseService,
                                 final DataWarehouseEstimationService dataWarehouseEstimationService,
                                 final DataWarehouseConfigurationService dataWarehouseConfigurationService) {
        super();
        this.dataWarehouseService = dataWarehouseService;
        this.dataWarehouseEstimationService = dataWarehouseEstimationService;
        this.dataWarehouseConfigurationService = dataWarehouseConfigurationService;
    }

    // Stream filtering is left to the service: it receives the read predicate together with the
    // paging parameters, so which archives appear and how pages are counted are decided there. The
    // permission is given as the literal "streams:read" rather than through RestPermissions.
    @GET
    @ApiOperation("Returns all archives")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public PageListResponse<DataWarehouseArchive> getArchives(
            @ApiParam(name = "pagination parameters") @BeanParam PaginationParameters paginationParams) {
        return dataWarehouseService.getArchives(
                streamPermissionPredicate("streams:read"),
                paginationParams
        );
    }

    // Passes the edit predicate instead of filtering the request here, so which of the requested
    // stream ids actually change is decided by the configuration service.
    @POST
    @Path("stream/config/enable")
    @ApiOperation("Set enabled status for a list of configuration ids")
    @AuditEvent(type = "data_warehouse:stream_config:update")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_UPDATE)
    public void toggleConfigEnableStatus(@ApiParam(name = "enable", defaultValue = "{\"stream_ids\": [], \"enabled\": true}", required = true)
                                         @NotNull DataWarehouseConfigEnableRequest enabledRequest) {
        dataWarehouseConfigurationService.enable(
                streamPermissionPredicate(RestPermissions.STREAMS_EDIT),
                enabledRequest
        );
    }

    @GET
    @Path("stream/{streamId}/config")
    @ApiOperation("Get data warehouse configuration for a stream id")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseArchivingConfiguration getStreamConfig(@ApiParam(name = "streamId")
                                                               @PathParam("streamId")
                                                               @NotNull String streamId) {
        // The access check runs before the lookup, so a caller without read access gets 403
        // whether or not a configuration exists, and only permitted callers can see the 404.
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read data warehouse configuration for streamId: " + streamId);
        }
        return dataWarehouseConfigurationService.getByStreamId(streamId)
                .orElseThrow(() -> new NotFoundException("Data warehouse configuration for " + streamId + " does not exist"));
    }

    @GET
    @Path("stream/{streamId}/archive")
    @ApiOperation("Get data warehouse archive for a stream id")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_CONFIG_READ)
    public DataWarehouseArchive getDataWarehouseArchive(@ApiParam(name = "streamId")
                                                        @PathParam("streamId")
                                                        @NotNull String streamId) {
        // Same ordering as getStreamConfig: 403 is decided before the archive lookup, so existence
        // is not revealed to callers without read access.
        if (!isPermitted(RestPermissions.STREAMS_READ, streamId)) {
            throw new ForbiddenException("Not allowed to read data warehouse archive for streamId: " + streamId);
        }
        return dataWarehouseService.getArchiveByStreamId(streamId)
                .orElseThrow(() -> new NotFoundException("Data warehouse archive for " + streamId + " does not exist"));
    }

    // There is no @RequiresPermissions annotation here; both permission checks are made in the
    // body against the specific stream. WILDCARD consumption lets clients call this without a JSON
    // body. The defaults 0, 0 and "" are forwarded unchanged, and their meaning is decided by the
    // service.
    @POST
    @Path("stream/{streamId}/optimize/{action}")
    @ApiOperation("Optimize Data Warehouse files for the given stream.")
    @AuditEvent(type = "data_warehouse:job:optimize")
    @Consumes(MediaType.WILDCARD)
    public void optimize(@ApiParam(name = "streamId")
                         @PathParam("streamId")
                         @NotBlank String streamId,
                         @ApiParam(name = "action")
                         @PathParam("action")
                         @NotBlank String action,
                         @ApiParam(name = "target_file_size_bytes")
                         @QueryParam("target_file_size_bytes")
                         @DefaultValue("0") long targetFileSizeBytes,
                         @ApiParam(name = "retain_last_num_snapshots")
                         @QueryParam("retain_last_num_snapshots")
                         @DefaultValue("0") int retainLastNumSnapshots,
                         @ApiParam(name = "expire_snapshots_older_than")
                         @QueryParam("expire_snapshots_older_than")
                         @DefaultValue("") String expireSnapshotsOlderThan) {
        // Both checks must pass, and the first failure ends the request before anything is
        // scheduled.
        checkPermission(RestPermissions.STREAMS_EDIT, streamId);
        checkPermission(DataWarehouseRestPermissions.DATA_WAREHOUSE_OPTIMIZE, streamId);
        // The service's IllegalStateException is mapped to 404 and IllegalArgumentException to
        // 400; any other exception propagates unmapped. The two types are unrelated, so the catch
        // order does not matter.
        try {
            dataWarehouseService.scheduleDataOptimize(streamId, action, targetFileSizeBytes, retainLastNumSnapshots, expireSnapshotsOlderThan);
        } catch (IllegalStateException illegalStateException) {
            throw new NotFoundException(illegalStateException.getMessage());
        } catch (IllegalArgumentException illegalArgumentException) {
            throw new BadRequestException(illegalArgumentException.getMessage());
        }
    }


    @POST
    @Path("jobs/retrieve")
    @ApiOperation("Restores the requested Archives")
    @AuditEvent(type = "data_warehouse:job:restore")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
    public Response retrieve(@ApiParam(name = "retrieval_bulk_request", defaultValue = "{\"stream_ids\": [], \"inclusion_type\": \"BOTH\"}") RetrievalBulkRequest retrievalBulkRequest,
                             @ApiParam(name = "from") @QueryParam("from") String from,
                             @ApiParam(name = "to") @QueryParam("to") String to) {
        // Only null is rejected here. An empty from or to still reaches Instant.parse and ends as
        // a 400 from the DateTimeParseException branch.
        if (from == null || to == null) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }

        // Stream ids the caller cannot edit are dropped silently, and duplicates collapse in the
        // Set. For example, [a, b, a] with edit rights on a only becomes {a}. If nothing is
        // permitted, an empty set is still scheduled.
        final Set<String> permittedStreamIds = retrievalBulkRequest.streamIds().stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_EDIT))
                .collect(Collectors.toSet());

        // The parse calls sit inside the try so a malformed timestamp is caught by the first
        // branch as 400. The catch-all must come second and turns every other failure, including
        // any HTTP exception thrown by the service, into a logged 500.
        try {
            final Instant fromInstant = Instant.parse(from);
            final Instant toInstant = Instant.parse(to);
            dataWarehouseService.scheduleArchiveRetrieval(permittedStreamIds, retrievalBulkRequest.inclusionType(), fromInstant, toInstant);
        } catch (DateTimeParseException e) {
            throw new BadRequestException("Parsing from/to timestamps failed", e);
        } catch (Exception e) {
            LOG.warn("Failed to schedule archive retrieve for stream IDs: {}", permittedStreamIds, e);
            throw new InternalServerErrorException(StringUtils.f("Failed to schedule archive retrieve for stream IDs %s: %s", permittedStreamIds, e.getMessage()), e);
        }

        // 202 signals only that retrieval was scheduled, not that it finished.
        return Response.accepted().build();
    }

    @DELETE
    @Path("jobs/{jobId}")
    @ApiOperation("Cancel specified data warehouse job")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
    @Produces(MediaType.APPLICATION_JSON)
    @AuditEvent(type = "data_warehouse:trigger:cancel")
    public Response cancel(@ApiParam(name = "jobId", required = true) @PathParam("jobId") String jobTriggerId) {
        // Only the class and method annotations guard this call; the trigger id is passed straight
        // to the service with no per-stream check in this method.
        dataWarehouseService.cancelJob(jobTriggerId);
        return Response.accepted().build();
    }

    @GET
    @Path("size_estimate")
    @ApiOperation("Get an archive estimate overview for a list of streams")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
    public SizeEstimatesOverview restoreEstimate(@ApiParam(name = "stream_ids", required = true) @QueryParam("stream_ids") List<String> streamIds,
                                                 @ApiParam(name = "from", required = true) @QueryParam("from") String from,
                                                 @ApiParam(name = "to", required = true) @QueryParam("to") String to,
                                                 @ApiParam(name = "inclusion_type") @QueryParam("inclusion_type") @DefaultValue("BOTH") IcebergFilter.InclusionType inclusionType) throws NotFoundException {
        // isAnyBlank treats null, empty and whitespace-only from or to as missing. An absent or
        // empty stream_ids list is rejected before any permission filtering.
        if (org.apache.commons.lang3.StringUtils.isAnyBlank(from, to) || streamIds == null || streamIds.isEmpty()) {
            throw new BadRequestException("Missing required query parameters <stream_id>, <from>, or <to>");
        }

        // Each stream_ids value is passed through splitByComma and then filtered by read access.
        // Unlike the single-stream endpoints, ids the caller cannot read are dropped rather than
        // answered with 403.
        final Set<String> permittedStreamIds = StringUtils.splitByComma(streamIds).stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_READ))
                .collect(Collectors.toSet());

        // Instant.parse accepts only ISO-8601 instants in UTC "Z" form. A parse failure is
        // reported as 400 with the parser's message.
        try {
            return dataWarehouseEstimationService.estimateSize(
                    permittedStreamIds,
                    new TimeRangeFilterExpression(Instant.parse(from), Instant.parse(to), inclusionType)
            );
        } catch (DateTimeParseException e) {
            throw new BadRequestException(StringUtils.f("Invalid date format given for <from> or <to>: %s", e.getLocalizedMessage()));
        }
    }

    @GET
    @Path("jobs/progress")
    @ApiOperation("Get archive progress")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
    public Map<String, Object> progress() {
        // Null is passed where the per-stream variant passes an id. Each returned entry is then
        // kept only if its stream is readable, so in_progress counts visible jobs only. For
        // example, three entries with read access to two of their streams gives in_progress 2.
        List<DataWarehouseJobProgress> progress = dataWarehouseService.getProgress(null).stream()
                .filter(jobProgress -> streamPermissionPredicate("streams:read").test(jobProgress.streamId()))
                .toList();
        return Map.of(
                "in_progress", progress.size(),
                "progress", progress
        );
    }

    @GET
    @Path("jobs/progress/{streamId}")
    @ApiOperation("Get job progresses for a specific stream id")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_RESTORE)
    public Map<String, Object> progress(@ApiParam(name = "streamId", required = true) @PathParam("streamId") String streamId) {
        // Unlike the unfiltered variant, an unreadable stream ends the request with 403 rather
        // than yielding an empty list.
        checkPermission(RestPermissions.STREAMS_READ, streamId);

        List<DataWarehouseJobProgress> progress = dataWarehouseService.getProgress(streamId);
        return Map.of(
                "in_progress", progress.size(),
                "progress", progress
        );
    }

    @POST
    @Path("jobs/delete")
    @ApiOperation("Delete data from the requested Archives")
    @AuditEvent(type = "data_warehouse:job:delete")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_DELETE)
    public Response delete(@ApiParam(name = "stream_ids", defaultValue = "{ \"stream_ids\": [] }") DataWarehouseDeletionBulkRequest archiveDeletionBulkRequest,
                           @ApiParam(name = "from") @QueryParam("from") String from,
                           @ApiParam(name = "to") @QueryParam("to") String to,
                           @ApiParam(name = "full_delete") @QueryParam("full_delete") boolean fullDelete,
                           @ApiParam(name = "wipe_restores") @QueryParam("wipe_restores") boolean wipeRestores) {
        // The time range is required only for partial deletes. With full_delete, from and to are
        // ignored and never parsed. For example, full_delete=false with no to gives 400, while
        // full_delete=true with neither parameter passes.
        if (!fullDelete && (org.apache.commons.lang3.StringUtils.isBlank(from) || org.apache.commons.lang3.StringUtils.isBlank(to))) {
            throw new BadRequestException("Required <from> or <to> parameter missing");
        }
        // wipe_restores=true without full_delete is rejected. full_delete=true with
        // wipe_restores=true passes.
        if (wipeRestores && !fullDelete) {
            throw new BadRequestException("wipe_restores only works in combination with full_delete");
        }

        // These stay null for a full delete, and the nulls are what the service receives in that
        // case.
        Instant fromInstant = null;
        Instant toInstant = null;

        if (!fullDelete) {
            try {
                fromInstant = Instant.parse(from);
                toInstant = Instant.parse(to);
            } catch (DateTimeParseException e) {
                throw new BadRequestException("Parsing from/to timestamps failed", e);
            }
        }

        // A List is kept here, so order and duplicate ids from the request survive filtering,
        // unlike the Set built in retrieve.
        final List<String> permittedStreamIds = archiveDeletionBulkRequest.streamIds().stream()
                .filter(streamPermissionPredicate(RestPermissions.STREAMS_EDIT))
                .toList();

        dataWarehouseService.scheduleArchiveDeletions(permittedStreamIds, fromInstant, toInstant, fullDelete, wipeRestores);

        return Response.accepted().build();
    }

    @DELETE
    @Path("/archive/{streamId}/retrieved/{restoredOperationId}")
    @ApiOperation("Delete retrieved Archive")
    @AuditEvent(type = "data_warehouse:restored_archive:delete")
    @RequiresPermissions(DataWarehouseRestPermissions.DATA_WAREHOUSE_DELETE)
    public Response deleteRestoredArchive(@ApiParam(name = "streamId", required = true) @PathParam("streamId") String streamId,
                                          @ApiParam(name = "restoredOperationId", required = true) @PathParam("restoredOperationId") String restoredOperationId) {
        // The stream-scoped edit check runs before the service call. The response is 204 No
        // Content rather than the 202 used by the scheduling endpoints.
        checkPermission(RestPermissions.STREAMS_EDIT, streamId);
        dataWarehouseService.deleteRestoredArchive(streamId, restoredOperationId);
        return Response.noContent().build();
    }

    // The returned predicate captures only the permission name and calls isPermitted for each
    // stream id when tested, so the check uses the subject of the current request.
    private Predicate<String> streamPermissionPredicate(String streamPermission) {
        return streamId -> isPermitted(streamPermission, streamId);
    }

}
