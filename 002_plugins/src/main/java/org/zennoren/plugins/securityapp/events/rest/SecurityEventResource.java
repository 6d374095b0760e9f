/*
 * Serves the /security_events REST endpoints for listing, opening, fetching and upserting security
 * events, and for listing the users and teams that can be assigned to them. Each endpoint
 * delegates to SecurityEventService or SecurityAppPermissionsService and passes along the caller's
 * subject. Listing takes one of two paths. Sorting by a column in MONGO_SORT_COLUMNS goes straight
 * to a Mongo-backed query. Every other sort builds EventsSearchParameters from the time range, the
 * alert filter, a validated sort and a combined query string. The semicolon-separated filters
 * string is also parsed here, to pick a separate service method when the only filter is a status
 * filter that includes NEW. IllegalArgumentException from the services is turned into 400 or 404
 * responses.
 */
package org.zennoren.plugins.securityapp.events.rest;

import com.google.common.collect.ImmutableSet;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.plugins.license.api.annotation.RequiresLicense;
import org.zennoren.plugins.securityapp.common.SecurityAppPermissionsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;
import org.zennoren.plugins.securityapp.events.SecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.investigations.rest.TeamsResponse;
import org.zennoren.plugins.securityapp.investigations.rest.UsersResponse;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.security.UserContext;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.audit.jersey.NoAuditEvent;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.joda.time.DateTimeZone;

@Api(value = "SecurityApp/SecurityEvents", description = "Security-specific state management of Graylog Events")
@Path("/security_events")
@RequiresAuthentication
@Produces(MediaType.APPLICATION_JSON)
@RequiresLicense(message = "A valid Security license was not found.", subject = "/license/security")
public class SecurityEventResource extends RestResource implements PluginRestResource {

    private final SecurityEventService securityEventService;
    private final SecurityAppPermissionsService permissionsService;
    /**
     * Sort columns accepted on the search path; validateSort replaces any other column with
     * timestamp instead of rejecting it.
     */
    private static final Set<String> ALLOWED_SORT_COLUMNS = ImmutableSet.of(
            "alert",
            "key",
            "scores.normalized_risk",
            "timestamp");

    /**
     * Sort columns served by findPaginatedMongo instead of the search path; only owner is listed.
     */
    private static final Set<String> MONGO_SORT_COLUMNS = ImmutableSet.of(
            "owner"
    );

    @Inject
    public SecurityEventResource(SecurityEventService securityEventService, SecurityAppPermissionsService permissionsService) {
        this.securityEventService = securityEventService;
        this.permissionsService = permissionsService;
    }

    @GET
    @ApiOperation("Get a paginated list of security events")
    @NoAuditEvent("Doesn't change any data, only searches for security events")
    @RequiresPermissions("security_event:read")
    public PaginatedResponse<SecurityEvent> listEvents(@ApiParam(name = "page") @QueryParam("page") @DefaultValue("1") int page,
                                                       @ApiParam(name = "per_page") @QueryParam("per_page") @DefaultValue("15") int perPage,
                                                       @ApiParam(name = "timerange") @QueryParam("timerange") int timerange,
                                                       @ApiParam(name = "alerts") @QueryParam("alerts") String alerts,
                                                       @ApiParam(name = "query") @QueryParam("query") @DefaultValue("") String query,
                                                       @ApiParam(name = "filters") @QueryParam("filters") @DefaultValue("") String mongoFilters,
                                                       @ApiParam(name = "openSearchFilters") @QueryParam("openSearchFilters") @DefaultValue("") String openSearchFilters,
                                                       @DefaultValue("timestamp") @QueryParam("sort") String sort,
                                                       @ApiParam(name = "direction", value = "The sort direction", allowableValues = "asc,desc") @DefaultValue("asc") @QueryParam("direction") SortOrder order,
                                                       @ApiParam(name = "user_timezone") @QueryParam("user_timezone") @DefaultValue("UTC") String timeZone) {
        // A Mongo sort column skips the search builder entirely, so alerts, query and
        // openSearchFilters play no part on this path. Only filters, the time range, paging, sort,
        // order and time zone are passed on.
        if (MONGO_SORT_COLUMNS.contains(sort)) {
            return securityEventService.findPaginatedMongo(mongoFilters, RelativeRange.create(timerange), page, perPage, sort, order, DateTimeZone.forID(timeZone));
        } else {
            // A missing timerange parameter arrives as 0 because it is a primitive int with no
            // default. parseAlert runs here, before the try block, and throws its own 400 for a
            // bad alerts value.
            final EventsSearchParameters.Builder paramBuilder = EventsSearchParameters.builder()
                    .timerange(RelativeRange.create(timerange))
                    .filter(EventsSearchFilter.builder()
                            .alerts(parseAlert(alerts))
                            .build())
                    .page(page)
                    .perPage(perPage)
                    .sortBy(validateSort(sort))
                    .sortDirection(parseOrder(order));
            // The risk score may not be mapped in every events index. Declaring double as its
            // unmapped type lets the search sort on it instead of failing on indices without that
            // field.
            if (sort.equals("scores.normalized_risk")) {
                paramBuilder.sortUnmappedType("double");
            }
            // The query always carries the system-notification exclusion, even when both user
            // inputs are blank.
            paramBuilder.query(prepareSearchFilters(query, openSearchFilters));
            try {
                PaginatedResponse<SecurityEvent> paginated;
                // Parsing runs inside the try, so an unknown status name makes Status.valueOf
                // throw IllegalArgumentException, which becomes a 400 below.
                final List<SecurityEvent.Status> filteredStatuses = filteredStatuses(mongoFilters);
                // Example: filters status:[NEW] has only the status key and includes NEW, so the
                // NEW-aware method is used. status:[NEW];owner:x has two keys and takes the
                // general findPaginated path.
                if (onlyStatusFilter(mongoFilters) && filteredStatuses.contains(SecurityEvent.Status.NEW)) {
                    paginated = securityEventService.findPaginatedWithNewFilter(paramBuilder.build(), mongoFilters, timeZone, getSubject(), filteredStatuses);
                } else {
                    paginated = securityEventService.findPaginated(paramBuilder.build(), mongoFilters, timeZone, getSubject());
                }
                return paginated;
            } catch (IllegalArgumentException e) {
                // The root cause message is reported, so the client sees the innermost error
                // rather than a wrapper.
                throw new BadRequestException(ExceptionUtils.getRootCauseMessage(e), e);
            }
        }
    }

    /**
     * Joins the free-text query, the extra search filters and the system-notification exclusion
     * with AND, dropping blank or null parts. Example: query source:fw with openSearchFilters
     * empty gives source:fw AND NOT event_definition_type: "system-notifications-v1". The
     * exclusion is never blank, so the result is never empty.
     */
    static String prepareSearchFilters(String query, String openSearchFilters) {
        // Ignore not set filters
        return Stream.of(query, openSearchFilters, notSystemEventsQuery())
                .map(StringUtils::trimToNull) // some query parameters might be '' or null, we only need to take into account the filled once
                .filter(Objects::nonNull)
                .collect(Collectors.joining(" AND "));
    }

    static String notSystemEventsQuery() {
        // Builds the clause that excludes events whose event_definition_type is
        // system-notifications-v1.
        return org.graylog2.shared.utilities.StringUtils.f("NOT %s: \"%s\"", "event_definition_type", "system-notifications-v1");
    }

    private static EventsSearchFilter.Alerts parseAlert(String val) {
        // Matches the enum name case-insensitively. A missing parameter (null) raises
        // NullPointerException and an unknown name raises IllegalArgumentException; both are
        // reported as a 400 naming the bad value.
        try {
            return EventsSearchFilter.Alerts.valueOf(val.toUpperCase(Locale.US));
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new BadRequestException(val + " is an invalid value for [alerts]");
        }
    }

    private static EventsSearchParameters.SortDirection parseOrder(SortOrder order) {
        // Any value other than ASCENDING, including null, maps to DESC.
        return order == SortOrder.ASCENDING ? EventsSearchParameters.SortDirection.ASC : EventsSearchParameters.SortDirection.DESC;
    }

    private static String validateSort(String sort) {
        // validate requested sorting column
        if (sort == null || !ALLOWED_SORT_COLUMNS.contains(sort.toLowerCase(Locale.ENGLISH))) {
            return  "timestamp";
        }
        return sort;
    }

    private static List<SecurityEvent.Status> filteredStatuses(String filter) {
        // Filters are key:value pairs separated by semicolons, and the first pair with key status
        // is used. Its value loses its first and last characters (e.g. brackets) and is then split
        // on commas, so status:[NEW] yields [NEW]. With no status key, including an empty filter
        // string, the result is an empty list.
        for (String keyValStr: filter.split(";")) {
            final String[] keyValArr = keyValStr.split(":");
            if (keyValArr[0].equals("status")) {
                return Arrays.stream(keyValArr[1].substring(1, keyValArr[1].length() - 1).split(","))
                        .map(SecurityEvent.Status::valueOf)
                        .toList();
            }
        }
        return List.of();
    }

    private static boolean onlyStatusFilter(String filter) {
        // Collects the distinct keys. An empty filter string yields the single key "" and so
        // returns false, while a repeated status key still counts as one key.
        final Set<String> filteredFields = Arrays.stream(filter.split(";"))
                .map(keyValStr -> keyValStr.split(":")[0])
                .collect(Collectors.toSet()); // use a set to remove duplicates
        return filteredFields.size() == 1 && filteredFields.contains("status");
    }

    @POST
    @ApiOperation("Open a new security event")
    @AuditEvent(type = "security_events:event:create")
    @RequiresPermissions("security_event:create")
    public SecurityEvent openEvent(@ApiParam(name = "JSON Body") CreateSecurityEventRequest request) {
        // A service argument error becomes a 400 with the service's message appended.
        try {
            return securityEventService.createSecurityEvent(request, getSubject());
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(org.graylog2.shared.utilities.StringUtils.f("Failed to open security event. %s", e.getMessage()), e);
        }
    }

    @GET
    @Path("/{eventId}")
    @ApiOperation("Get a Security Event by ID.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "Unable to find security event.")
    })
    @RequiresPermissions("security_event:read")
    public SecurityEventResponse getSecurityEvent(@ApiParam(name = "eventId", required = true)
                        @PathParam("eventId") String eventId) {
        try {
            // An IllegalArgumentException from the lookup is treated as an unknown id and becomes
            // a 404.
            return securityEventService.getSecurityEventResponse(eventId, getSubject());
        } catch (IllegalArgumentException e) {
            throw new NotFoundException(e.getMessage(), e);
        }
    }

    @PUT
    @Path("{eventId}")
    @ApiOperation(value = "Upsert a security event." +
            "Automatically creates a security event for the specified event id if one does not exist yet.")
    @ApiResponses(value = {
            @ApiResponse(code = 404, message = "No such security event")
    })
    @AuditEvent(type = "security_events:event:update")
    @RequiresPermissions({"security_event:create", "security_event:edit"})
    public Response upsertEvent(@ApiParam(name = "eventId", required = true) @PathParam("eventId") String eventId,
                                @ApiParam(name = "JSON Body") UpdateSecurityEventRequest request,
                                @Context SearchUser searchUser) {
        try {
            SecurityEventUpsert entity = securityEventService.upsertSecurityEvent(eventId, request, getSubject(), searchUser);
            // A newly created event returns 201 with the whole upsert result as its body. An
            // existing event returns 200 with only the security event, so the body shape differs
            // between the two cases.
            if (entity.upserted()) {
                return Response.status(Response.Status.CREATED).entity(entity).build();
            } else {
                return Response.ok(entity.securityEvent()).build();
            }
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(org.graylog2.shared.utilities.StringUtils.f("Failed to edit security event. %s", e.getMessage()), e);
        }
    }

    @GET
    @Path("/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation("Retrieve list of users available to be assigned to security events")
    @RequiresPermissions("security_event:read")
    public UsersResponse getInvestigationUsers(@Context UserContext userContext) {
        // Asks the permissions service for the users visible to the calling user with respect to
        // the security_event:read permission.
        final Set<SimpleUserDto> visibleUsers = permissionsService.getVisibleUsers(
                "security_event:read",
                userContext.getUser());
        return UsersResponse.create(visibleUsers);
    }

    @GET
    @Path("/teams")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation("Retrieve list of teams available to be assigned to security events")
    @RequiresPermissions("security_event:read")
    public TeamsResponse getInvestigationTeams(@Context UserContext userContext) {
        // Teams come from the permissions service for the calling user, with no permission string
        // passed.
        return TeamsResponse.create(permissionsService.getVisibleTeams(
                userContext.getUser()));
    }
}
