package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchResult;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.events.metrics.CloseAction;
import org.zennoren.plugins.securityapp.events.metrics.OpenAction;
import org.zennoren.plugins.securityapp.events.metrics.SecurityEventMetricsService;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Joins events from the search backend with their stored MongoDB copies. The stored copies carry
 * status, owner, notes and the open/close timestamps. A stored copy exists only once an event has
 * been created or updated through this service.
 */
public class SecurityEventService {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityEventService.class);
    private final DBSecurityEventService dbEventService;
    private final SecurityEventMetricsService metricsService;
    private final EventsSearchService eventsSearchService;
    private final UserService userService;
    private final TeamsService teamsService;
    private final InvestigationService investigationService;
    private final SecurityEventCloseHandler closeHandler;

    @Inject
    public SecurityEventService(DBSecurityEventService dbEventService, SecurityEventMetricsService metricsService, EventsSearchService eventsSearchService, UserService userService, TeamsService teamsService, InvestigationService investigationService, SecurityEventCloseHandler closeHandler) {
        this.dbEventService = dbEventService;
        this.metricsService = metricsService;
        this.eventsSearchService = eventsSearchService;
        this.userService = userService;
        this.teamsService = teamsService;
        this.investigationService = investigationService;
        this.closeHandler = closeHandler;
    }

    /**
     * Returns a Security Event. Prefers to return an event saved in MongoDB, which also has the notes field.
     * If the event wasn't modified yet (and therefore not saved in MongoDB), returns the underlying event.
     * IllegalArgumentException will be thrown, when the underlying event can't be found.
     *
     * @param eventId an unique identifier for the event (event id)
     * @return SecurityEvent a security event
     */
    public SecurityEvent getSecurityEvent(String eventId, Subject subject) {
        // The stored copy takes precedence. The search backend is queried only when nothing is
        // stored for this id.
        final Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent
                    .orElseGet(() -> eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                            .events().stream().map(EventsSearchResult.Event::event)
                            .findFirst()
                            .map(SecurityEvent::create)
                            .orElseThrow(() -> new IllegalArgumentException(f("Unable to find security event with eventId '%s'.", eventId)))
                    );
    }

    public SecurityEventResponse getSecurityEventResponse(String eventId, Subject subject) {
        final SecurityEvent event = getSecurityEvent(eventId, subject);
        final Set<InvestigationListItem> associatedInvestigations = investigationService.getInvestigationsForEvent(eventId);
        return SecurityEventResponse.create(event, associatedInvestigations);
    }

    /**
     * Retrieves a paginated list of SecurityEvents based on the provided search parameters, filters, time zone, and subject.
     * If a valid `mongoFilters` string is supplied, it filters the list of event IDs stored in MongoDB before querying
     * the search backend to get the full list of SecurityEvents.
     *
     * @param parameters The search parameters for pagination.
     * @param mongoFilters The MongoDB filter criteria, which can be null or empty.
     * @param timeZone The time zone to consider for date-related filtering.
     * @param subject The user or entity making the request.
     * @return A paginated response containing SecurityEvents.
     */
    public PaginatedResponse<SecurityEvent> findPaginated(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject) {
        Set<String> eventIds = null;

        // A null, empty or whitespace-only filter skips the MongoDB prefilter, and the search then
        // runs without an id restriction.
        boolean mongoFiltersSupplied = isNotBlank(mongoFilters);

        if (mongoFiltersSupplied) {
            LOG.debug("Security Event search field provided. Applying prefilter...");
            // The prefilter accepts only relative time ranges. Any other range is rejected before
            // MongoDB is queried.
            if (!parameters.timerange().type().equals("relative")) {
                throw new IllegalArgumentException("Only the [relative] timerange is supported.");
            }
            eventIds = dbEventService.getFilteredEventIdList(mongoFilters, parameters.timerange(), DateTimeZone.forID(timeZone));

            // When no stored event matches the filters, an empty page is returned without running
            // the search.
            if (eventIds.isEmpty()) {
                return emptyResponse();
            }
        }
        // eventIds stays null when no filters were given. mongoFiltersSupplied tells the factory
        // whether to restrict the search to those ids.
        final EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPagination(parameters, eventIds, mongoFiltersSupplied);
        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(EventsSearchResult.Event::event).toList();

        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    public PaginatedResponse<SecurityEvent> findPaginatedMongo(String searchQuery, TimeRange timeRange, int page, int perPage, String sortField, SortOrder order, DateTimeZone queryTimeZone) {
         final PaginatedList<SecurityEvent> paginatedList = dbEventService.findPaginated(searchQuery, timeRange, page, perPage, sortField, order, queryTimeZone);
         return PaginatedResponse.create("security_events", paginatedList);
    }

    /**
     * Retrieves a paginated list of SecurityEvents based on the provided search parameters, time zone, subject, and status.
     * Uses MongoDB to exclude a list of event IDs from the search results.
     *
     * @param parameters The search parameters for pagination.
     * @param mongoFilters Not used.
     * @param timeZone The time zone to consider for date-related filtering.
     * @param subject The user or entity making the request.
     * @param filteredStatus The list of statuses to include in the search
     * @return A paginated response containing SecurityEvents.
     */
    public PaginatedResponse<SecurityEvent> findPaginatedWithNewFilter(EventsSearchParameters parameters, String mongoFilters, String timeZone, Subject subject,
                                                                       List<SecurityEvent.Status> filteredStatus) {

        // The status filter is inverted. It lists the unwanted statuses, and stored events in
        // those statuses are excluded from the search. Events never stored in MongoDB have no
        // stored status, so they are always included. Example: out of NEW, INVESTIGATING, CLOSED
        // and FALSE_POSITIVE, asking for NEW and INVESTIGATING builds
        // status:'CLOSED,FALSE_POSITIVE'.
        final List<SecurityEvent.Status> excludedStatuses = Arrays.stream(SecurityEvent.Status.values())
                .filter(s -> !filteredStatus.contains(s))
                .toList();

        final String statusFilter = "status:'" + excludedStatuses.stream().map(Enum::name).collect(Collectors.joining(",")) + "'";
        // This check runs after the filter string is built but before MongoDB is queried.
        if (!parameters.timerange().type().equals("relative")) {
            throw new IllegalArgumentException("Only the [relative] timerange is supported.");
        }

        final Set<String> excludedIds = dbEventService.getFilteredEventIdList(statusFilter, parameters.timerange(), DateTimeZone.forID(timeZone));

        final EventsSearchParameters searchParams = EventsSearchParametersFactory.createForPaginationExcludingIds(parameters, excludedIds);
        final EventsSearchResult result = eventsSearchService.search(searchParams, subject);
        final List<EventDto> indexedEvents = result.events().stream().map(EventsSearchResult.Event::event).toList();
        return buildPaginatedResponse(indexedEvents, parameters.page(), parameters.perPage(), result.totalEvents());
    }

    private PaginatedResponse<SecurityEvent> buildPaginatedResponse(List<EventDto> indexedEvents, int page, int perPage, long totalEvents) {
        // Fetch the security events from MongoDB based on id (if they exist)
        final Set<String> indexedEventIds = indexedEvents.stream().map(EventDto::id).collect(Collectors.toSet());
        // A single MongoDB lookup covers the whole page instead of one query per event.
        final Map<String, SecurityEvent> securityEvents = dbEventService.findByEventIds(indexedEventIds);

        // Prefer the stored security event, otherwise build one from the indexed event
        final List<SecurityEvent> combinedEvents = indexedEvents
                .stream()
                .map(dto -> {
                    // The mapping keeps the order of the search results, so the backend's sort
                    // order carries through to the response.
                    return Optional.ofNullable(securityEvents.get(dto.id())).orElse(SecurityEvent.create(dto));
                })
                .collect(Collectors.toList());

        // The total comes from the search result, not the page size, so pagination spans all
        // matching events.
        final PaginatedList<SecurityEvent> paginatedList = new PaginatedList<>(
                combinedEvents, Math.toIntExact(totalEvents), page, perPage, totalEvents);

        return PaginatedResponse.create("security_events", paginatedList);
    }

    public SecurityEvent createSecurityEvent(CreateSecurityEventRequest request, Subject subject) {
        return create(request, request.eventId(), subject);
    }

    private SecurityEvent create(SecurityEventRequest request, String eventId, Subject subject) {
        final SecurityEvent.Builder builder = SecurityEvent.builder();
        // The event must be visible to this subject in the search backend. Otherwise
        // IllegalArgumentException is thrown and nothing is saved.
        final EventDto event = eventsSearchService.search(EventsSearchParametersFactory.createForEvent(eventId), subject)
                .events().stream().map(EventsSearchResult.Event::event)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(f("Unable to find event with ID '%s'.", eventId)));

        builder.eventId(eventId)
                .event(event)
                .status(Optional.ofNullable(request.status()).orElse(SecurityEvent.Status.NEW))
                .notes(request.notes())
                .owner(request.owner());

        setInitialDateFields(builder, request);
        final SecurityEvent createdEvent = dbEventService.save(builder.build());

        // Every created event gets an open metric based on the original event timestamp, not the
        // creation time.
        metricsService.recordMetric(createdEvent, Set.of(new OpenAction(createdEvent, event.eventTimestamp())));

        return createdEvent;
    }

    public SecurityEventUpsert upsertSecurityEvent(String eventId, UpdateSecurityEventRequest request, Subject subject, SearchUser searchUser) {
        // An event that is not yet stored is created from this request before validation runs.
        // existingEvent then already carries the requested status, so the status-change branch and
        // the first-response metric are skipped. The close handling below still runs through
        // isNew.
        final SecurityEventUpsert upsert = getOrCreate(eventId, request, subject);
        final SecurityEvent existingEvent = upsert.securityEvent();

        // validate transition to new state
        validateRequest(request, existingEvent);

        // update date fields if necessary (closedAt, openedAt)
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        SecurityEvent updatedEvent = existingEvent;
        // Open/close timestamps change only when the status actually changes.
        if (updatedEvent.status() != request.status()) {
            updatedEvent = setStatusChangeTime(request, existingEvent, now);
        }

        // update status, owner and notes field
        updatedEvent = updatedEvent.toBuilder()
                .status(Optional.ofNullable(request.status()).orElse(existingEvent.status()))
                .owner(request.owner())
                .notes(request.notes())
                .build();

        // This is called on every status change and is passed the event as it was before the
        // update.
        if(request.status() != null && !existingEvent.status().name().equals(request.status().name())) {
            metricsService.recordTimeFirstResponse(existingEvent);
        }

        // The event is saved before metrics and close handling run, so both see the persisted
        // event with updatedAt set to now.
        updatedEvent = dbEventService.saveWithUpdatedAt(updatedEvent, now);

        boolean isNew = upsert.upserted();
        // record close metrics when a new event or a status change ends in a closed status
        boolean isNewOrStatusChanged = !Objects.equals(existingEvent.status(), updatedEvent.status()) || isNew;
        // Close handling runs on creation directly into CLOSED or FALSE_POSITIVE, or on a change
        // into either status. Saving an already closed event again with the same status does not
        // repeat it.
        if (isNewOrStatusChanged && List.of(SecurityEvent.Status.CLOSED, SecurityEvent.Status.FALSE_POSITIVE).contains(updatedEvent.status())) {
            metricsService.recordMetric(updatedEvent, Set.of(new CloseAction(updatedEvent)));
            closeHandler.handleClose(updatedEvent, searchUser);
        }

        return new SecurityEventUpsert(updatedEvent, upsert.upserted());
    }

    public SecurityEventUpsert getOrCreateDefault(String eventId, Subject subject) {
        return getOrCreate(eventId, UpdateSecurityEventRequest.builder().build(), subject);
    }


    /**
     * Returns a Security Event. If the event isn't present in MongoDB, it creates a new one and saves it into MongoDB.
     *
     * @param eventId an unique identifier for the event (event id)
     * @return SecurityEvent a security event
     */
    public SecurityEventUpsert getOrCreate(String eventId, UpdateSecurityEventRequest request, Subject subject) {
        final Optional<SecurityEvent> optionalSecurityEvent = dbEventService.getByEventId(eventId);
        return optionalSecurityEvent
                    .map(securityEvent -> new SecurityEventUpsert(securityEvent, false))
                    .orElseGet(() -> new SecurityEventUpsert(create(request, eventId, subject), true));
    }

    private void validateRequest(UpdateSecurityEventRequest request, SecurityEvent event) {
        // Once an event has left NEW it can never return to NEW, and a null requested status is
        // rejected too. Events with a null or NEW status accept any requested status.
        if(event.status() != null
                && !event.status().equals(SecurityEvent.Status.NEW)
                && (request.status() == null || request.status().equals(SecurityEvent.Status.NEW)))
        {
            throw new IllegalArgumentException(f("Cannot reset a '%s' event status to '%s'", event.status(), request.status()));
        }

        // The owner may be a user id or a team id. A null owner skips the check and is still
        // written to the event by the caller.
        if(request.owner() != null
                && userService.loadById(request.owner()) == null
                && teamsService.get(request.owner()).isEmpty())
        {
            throw new IllegalArgumentException(f("Cannot find user/team with ID '%s' to set as owner", request.owner()));
        }
    }

    /**
     * Sets the necessary date fields for a status change:
     * <ul>
     *   <li>NEW (or no status) to INVESTIGATING sets openedAt.</li>
     *   <li>NEW (or no status) to any other status except NEW sets closedAt.</li>
     *   <li>INVESTIGATING to CLOSED or FALSE_POSITIVE sets closedAt.</li>
     *   <li>CLOSED or FALSE_POSITIVE to INVESTIGATING clears closedAt.</li>
     * </ul>
     * Note: Setting the new state will be handled outside of this method.
     */
    private SecurityEvent setStatusChangeTime(UpdateSecurityEventRequest request, SecurityEvent event, DateTime now) {
        // A null requested status leaves all timestamps untouched.
        if(request.status() == null) return event;

        SecurityEvent.Builder builder = event.toBuilder();

        // Transitions not handled here keep the existing dates. For example, CLOSED to
        // FALSE_POSITIVE keeps the original closedAt.
        if(event.status() == null || event.status().equals(SecurityEvent.Status.NEW)) {
            if(request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                builder.openedAt(now);
            }
            else if(!request.status().equals(SecurityEvent.Status.NEW)) {
                builder.closedAt(now);
            }
        }
        else if(event.status().equals(SecurityEvent.Status.INVESTIGATING)) {
            if(request.status().equals(SecurityEvent.Status.CLOSED) || request.status().equals(SecurityEvent.Status.FALSE_POSITIVE))
            {
                builder.closedAt(now);
            }
        }
        else if(event.status().equals(SecurityEvent.Status.CLOSED) || event.status().equals(SecurityEvent.Status.FALSE_POSITIVE)) {
            if(request.status().equals(SecurityEvent.Status.INVESTIGATING)) {
                // Reopening clears closedAt but keeps openedAt, so the first open time is
                // preserved.
                builder.closedAt(null);
            }
        }
        return builder.build();
    }

    private void setInitialDateFields(SecurityEvent.Builder builder, SecurityEventRequest request) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        builder.updatedAt(now);
        // Any status other than these four sets neither date. A null status counts as NEW, as in
        // create.
        switch (Optional.ofNullable(request.status()).orElse(SecurityEvent.Status.NEW)) {
            case NEW, INVESTIGATING -> builder.openedAt(now);
            case CLOSED, FALSE_POSITIVE -> builder.closedAt(now);
        }
    }

    private static PaginatedResponse<SecurityEvent> emptyResponse() {
        List<SecurityEvent> empty = Collections.emptyList();
        // Page, perPage and all counts are 0 regardless of the requested page.
        return PaginatedResponse.create("security_events", new PaginatedList<>(empty, 0, 0, 0, 0L));
    }
}
