/*
 * Manages Sigma detection rules and keeps each one paired with an event definition that runs its
 * search. Rules come in four ways: REST create and update requests, content-pack entities, imports
 * of files already stored in GridFS, and multipart uploads of YAML files or zip archives. Each of
 * these paths parses the rule source, saves the rule through DBSigmaRuleService, creates or
 * updates an event definition, and writes that definition's id back onto the stored rule. Enable,
 * disable and delete act on both the stored rule and the definition's schedule, and an EventBus
 * listener removes deleted streams from rules. Single-rule reads and paginated reads re-fetch
 * search filters when the re-fetcher is turned on.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.github.joschi.jadconfig.util.Duration;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.mongodb.DuplicateKeyException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.zennoren.events.notifications.DBNotificationService;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleEntity;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.query.SigmaQueryCreationException;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateRequest;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportRequest;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleUploadConfiguration;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleZipValidationResponse;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.zennoren.scheduler.schedule.CronUtils;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.Persisted;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.streams.StreamService;
import org.graylog2.streams.events.StreamDeletedEvent;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; every field is final, and rule and definition state lives in
 * the injected database services, so each call works on what is currently stored.
 */
public class SigmaRuleService {
    private static final Logger LOG = LoggerFactory.getLogger(SigmaRuleService.class);

    /**
     * File name used for the archive when more than one rule is downloaded; a single rule is sent
     * as a plain YAML file instead.
     */
    private static final String SIGMA_RULES_ZIP_NAME = "sigma-rules.zip";
    /**
     * Compared with equals against each uploaded part's media type, so only a part declared with
     * exactly this type is opened as an archive.
     */
    private static final MediaType ZIP_MEDIA_TYPE = MediaType.valueOf("application/zip");
    /**
     * Entry-name prefix of macOS archive metadata; entries under it are skipped in validateZip and
     * upload so they are never parsed as rules.
     */
    private static final String MACOS_METADATA_DIR = "__MACOSX/";

    /**
     * Media types accepted for a single-rule upload; a part with any other type that is not the
     * zip type is reported as an unsupported-type error.
     */
    private static final List<MediaType> YAML_MEDIA_TYPES = Arrays.asList(
            MediaType.valueOf("application/yaml"),
            MediaType.valueOf("application/yml"),
            MediaType.valueOf("application/x-yaml"),
            MediaType.valueOf("application/x-yml"),
            MediaType.valueOf("text/yaml")
    );

    /**
     * Actions accepted by performBulkAction, mapped one to one onto enable, disable and delete.
     */
    public enum BulkAction { ENABLE, DISABLE, DELETE }

    private final DBSigmaRuleService dbRuleService;
    private final SigmaRuleParser sigmaRuleParser;
    private final SigmaFieldMapper sigmaFieldMapper;
    private final DBEventDefinitionService dbEventDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;
    private final GridFSFileService gridFSFileService;
    private final DBNotificationService dbNotificationService;
    private final StreamService streamService;
    private final SearchFiltersReFetcher searchFiltersRefetcher;

    /**
     * Upper bound for searchWithinMs, compared in milliseconds in validateTimes.
     */
    private final Duration maxSearchInterval;
    /**
     * Lower bound for executeEveryMs, compared in milliseconds in validateTimes.
     */
    private final Duration minExecutionInterval;

    @Inject
    public SigmaRuleService(EventBus eventBus,
                            DBSigmaRuleService dbRuleService,
                            SigmaRuleParser sigmaRuleParser, SigmaFieldMapper sigmaFieldMapper,
                            DBEventDefinitionService dbEventDefinitionService,
                            EventDefinitionHandler eventDefinitionHandler, GridFSFileService gridFSFileService,
                            DBNotificationService dbNotificationService, StreamService streamService,
                            SearchFiltersReFetcher searchFiltersRefetcher,
                            @Named("sigma_max_search_interval") Duration maxSearchInterval,
                            @Named("sigma_min_execution_interval") Duration minExecutionInterval) {
        this.dbRuleService = dbRuleService;
        this.sigmaRuleParser = sigmaRuleParser;
        this.sigmaFieldMapper = sigmaFieldMapper;
        this.dbEventDefinitionService = dbEventDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
        this.gridFSFileService = gridFSFileService;
        this.dbNotificationService = dbNotificationService;
        this.streamService = streamService;
        this.searchFiltersRefetcher = searchFiltersRefetcher;
        this.maxSearchInterval = maxSearchInterval;
        this.minExecutionInterval = minExecutionInterval;

        // Subscribes this instance to the bus so handleStreamDeleted is called for posted
        // StreamDeletedEvent objects; because this happens in the constructor, every instance
        // built is subscribed.
        eventBus.register(this);
    }

    /**
     * Validates the request without the optional-field checks, parses the source, and saves a new
     * rule. It then creates an unscheduled event definition and links it to the rule. The returned
     * response is re-read from storage, and its notifications come from the event definition
     * rather than from the request.
     */
    public RuleRequestResponse create(RuleRequestResponse request, User user) throws SigmaRuleParsingException {
        validateRuleRequest(request, false);

        // A parse failure throws SigmaRuleParsingException here, before anything is saved or any
        // event definition exists.
        final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes(StandardCharsets.UTF_8)));
        final SigmaRuleDto.Builder builder = SigmaRuleDto.builder();
        // Null or empty streams and categories are stored as empty sets through getStreams and
        // getStreamCategories, and the notification ids are copied into a list.
        builder.createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .remediationSteps(request.remediationSteps())
                .streams(getStreams(request))
                .streamCategories(getStreamCategories(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs())
                .useCronScheduling(request.useCronScheduling())
                .cronExpression(request.cronExpression())
                .cronTimezone(request.cronTimezone())
                .filters(request.filters())
                .notifications(request.notifications().stream().toList());

        final SigmaRuleDto savedRule;
        try {
            // A DuplicateKeyException from the store becomes DuplicateRuleException, carrying the
            // parsed rule's title and id; no event definition is created in that case.
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", rule.title(), rule.id());
        } catch (DuplicateKeyException e) {
            throw new DuplicateRuleException(rule.title(), rule.id(), e);
        }

        // Passing false makes createEventDefinition use createWithoutSchedule, so the new
        // definition is stored but not scheduled.
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(
                SigmaEventDefinitionDtoFactory.create(savedRule, request.notifications()), user, false);

        // Writes the definition id onto the stored rule and returns the re-read rule as a response
        // object.
        return setEventDefinitionForSigmaRule(savedRule, eventDefinitionDto);
    }

    /**
     * Builds a rule from a content-pack entity and resolves parameterised values against the
     * parameters map. Only parsing is done here; validateRuleRequest does not run. Stream objects
     * are reduced to their ids and notification configs to their notification ids. The event
     * definition is created unscheduled, with no user, and the re-read DTO is returned instead of
     * a response object.
     */
    public SigmaRuleDto createEntity(SigmaRuleEntity sigmaRuleEntity, Set<Stream> streams, Map<String, ValueReference> parameters, ImmutableList<EventNotificationHandler.Config> notificationList, List<UsedSearchFilter> filterList) throws SigmaRuleParsingException {
        final SigmaRule parsedRule = sigmaRuleParser.parse(new ByteArrayInputStream(sigmaRuleEntity.ruleSource().asString().getBytes(StandardCharsets.UTF_8)));

        final var remediationSteps = sigmaRuleEntity.remediationSteps();
        // When cron scheduling is off, both the cron expression and the timezone are stored as
        // null, whatever the entity carries.
        boolean useCronScheduling = sigmaRuleEntity.useCronScheduling().asBoolean(parameters);
        // Stays null when the entity has no timezone, even if cron scheduling is on.
        var cronTimezone = sigmaRuleEntity.cronTimezone().isPresent() ? sigmaRuleEntity.cronTimezone().get().asString() : null;

        SigmaRuleDto ruleDto = SigmaRuleDto.builder()
                .scope(Objects.requireNonNull(sigmaRuleEntity.scope()).asString())
                .parsedRule(parsedRule)
                .ruleSource(sigmaRuleEntity.ruleSource().asString())
                .remediationSteps(remediationSteps != null ? remediationSteps.asString() : null)
                .streams(streams.stream().map(Persisted::getId).collect(Collectors.toSet()))
                .streamCategories(sigmaRuleEntity.streamCategories().stream().map(ValueReference::asString).collect(Collectors.toSet()))
                .searchWithinMs(sigmaRuleEntity.searchWithinMs().asLong(parameters))
                .executeEveryMs(sigmaRuleEntity.executeEveryMs().asLong(parameters))
                .useCronScheduling(useCronScheduling)
                .cronExpression(useCronScheduling ? sigmaRuleEntity.cronExpression().orElse(ValueReference.of("")).asString() : null)
                .cronTimezone(useCronScheduling ? cronTimezone : null)
                .filters(filterList)
                .notifications(notificationList.stream().map(EventNotificationHandler.Config::notificationId).toList())
                .createdAt(DateTime.now(DateTimeZone.UTC))
                .updatedAt(DateTime.now(DateTimeZone.UTC)).build();


        final SigmaRuleDto savedRule;
        try {
            savedRule = dbRuleService.save(ruleDto);
            LOG.debug("Sigma rule [{}/{}] saved successfully.", ruleDto.title(), ruleDto.id());
        } catch (DuplicateKeyException e) {
            throw new DuplicateRuleException(ruleDto.title(), ruleDto.id(), e);
        }

        // A null user is wrapped as an empty Optional inside createEventDefinition.
        final EventDefinitionDto eventDefinitionDto = createEventDefinition(
                SigmaEventDefinitionDtoFactory.create(savedRule, notificationList), null, false);
        // The rule is saved before its definition exists, so the link is written afterwards and
        // the rule is read back to return the linked version.
        dbRuleService.setEventDefinitionId(savedRule.id(), eventDefinitionDto.id());

        return dbRuleService.get(savedRule.id()).orElseThrow(() -> new RuntimeException("An unexpected error occurred when saving the Sigma rule"));

    }

    /**
     * Validates with the optional-field checks, loads the existing rule, and rebuilds it from that
     * rule's builder. Values not set below, such as id, createdAt, scope, enabled and
     * eventDefinitionId, carry over unchanged. After saving, the linked event definition is
     * updated, or recreated if it is missing.
     */
    public RuleRequestResponse update(String id, RuleRequestResponse request, User user) throws SigmaRuleParsingException {
        validateRuleRequest(request, true);

        // get throws jakarta NotFoundException for an unknown id, before the new source is parsed.
        final SigmaRuleDto sigmaRuleDto = get(id);

        final SigmaRule rule = sigmaRuleParser.parse(new ByteArrayInputStream(request.ruleSource().getBytes(StandardCharsets.UTF_8)));
        final SigmaRuleDto.Builder builder = sigmaRuleDto.toBuilder();
        builder.updatedAt(DateTime.now(DateTimeZone.UTC))
                .parsedRule(rule)
                .ruleSource(request.ruleSource())
                .remediationSteps(request.remediationSteps())
                .streams(getStreams(request))
                .streamCategories(getStreamCategories(request))
                .executeEveryMs(request.executeEveryMs())
                .searchWithinMs(request.searchWithinMs())
                .useCronScheduling(request.useCronScheduling())
                .cronExpression(request.cronExpression())
                .cronTimezone(request.cronTimezone())
                .filters(request.filters())
                .notifications(request.notifications().stream().toList());

        final SigmaRuleDto savedRule;
        try {
            savedRule = dbRuleService.save(builder.build());
            LOG.debug("Sigma rule [{}/{}] saved successfully.", savedRule.title(), savedRule.id());
        } catch (DuplicateKeyException e) {
            // The duplicate error reports the parsed rule's title and id, because savedRule is
            // never assigned when save throws.
            throw new DuplicateRuleException(rule.title(), rule.id(), e);
        }

        // The definition is updated only after the save succeeds, so it is built from the stored
        // values.
        return updateEventDefinition(user, savedRule, request.notifications());
    }

    /**
     * When the linked definition exists, it is rebuilt from the saved rule and the given
     * notification ids and then updated, with the rule's enabled flag passed along to the handler.
     * When it is missing, a new one is created, scheduled only if the rule is enabled. Either way,
     * the resolved definition's id is written back onto the rule.
     */
    public RuleRequestResponse updateEventDefinition(User user, SigmaRuleDto savedRule, ImmutableSet<String> notifications) {
        final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(savedRule.eventDefinitionId());
        final EventDefinitionDto resolvedEventDefinition;
        if (existingEventDefinition.isPresent()) {
            resolvedEventDefinition = eventDefinitionHandler.update(
                    SigmaEventDefinitionDtoFactory.createFromExisting(savedRule, existingEventDefinition.get(), notifications, false),
                    savedRule.enabled());
            LOG.debug("Updated event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), savedRule.title(), savedRule.id());
        } else {
            LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...", savedRule.title(), savedRule.id());
            resolvedEventDefinition = createEventDefinition(
                    SigmaEventDefinitionDtoFactory.create(savedRule, notifications),
                    user, savedRule.enabled());
        }

        return setEventDefinitionForSigmaRule(savedRule, resolvedEventDefinition);
    }

    /**
     * Called by the EventBus and returns early when no rule references the deleted stream.
     */
    @Subscribe
    public void handleStreamDeleted(StreamDeletedEvent streamDeletedEvent) {
        final List<SigmaRuleDto> rulesWithStream = dbRuleService.getWithStream(streamDeletedEvent.streamId());
        if (rulesWithStream.isEmpty()) {
            return;
        }

        // Remove the stream from any existing rules
        dbRuleService.removeStreamFromAll(streamDeletedEvent.streamId());

        // Update the rule model objects to reflect the removed stream
        final List<SigmaRuleDto> updatedRules = rulesWithStream.stream()
                .map(r -> removeStream(r, streamDeletedEvent.streamId()))
                .toList();

        // Update the corresponding event definitions
        updatedRules.forEach(rule -> {
            // Rules whose event definition no longer exists are skipped here; their stored stream
            // lists have still been changed by removeStreamFromAll.
            final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(rule.eventDefinitionId());
            if (existingEventDefinition.isPresent()) {
                eventDefinitionHandler.update(
                        SigmaEventDefinitionDtoFactory.createFromExisting(
                                rule,
                                existingEventDefinition.get(),
                                Set.of(),
                                true
                        ),
                        rule.enabled()
                );
                LOG.debug("Removed deleted Stream from event definition [{}] for Sigma rule [{}/{}].",
                        existingEventDefinition.get().id(), rule.title(), rule.id());
            }
        });
    }

    /**
     * Works on a copy and leaves the given rule unchanged; removing an id that is not in the set
     * leaves the streams as they were.
     */
    private SigmaRuleDto removeStream(SigmaRuleDto rule, String streamId) {
        final Set<String> streams = new HashSet<>(rule.streams());
        streams.remove(streamId);
        return rule.toBuilder()
                .streams(streams)
                .build();
    }

    /**
     * Persists the link and then re-reads the rule, so the response reflects stored values.
     * Notification ids are taken from the event definition. A RuntimeException is thrown if the
     * rule can no longer be found.
     */
    private RuleRequestResponse setEventDefinitionForSigmaRule(SigmaRuleDto ruleDto,
                                                               EventDefinitionDto eventDefinitionDto) {

        dbRuleService.setEventDefinitionId(ruleDto.id(), eventDefinitionDto.id());
        final SigmaRuleDto savedRule = dbRuleService.get(ruleDto.id())
                .orElseThrow(() -> new RuntimeException("An unexpected error occurred when saving the Sigma rule"));
        return buildRequestResponseObject(savedRule, getNotificationIds(eventDefinitionDto));
    }

    /**
     * CollectionUtils.isEmpty treats null as empty, so a missing streams field becomes an empty
     * set rather than null.
     */
    private static Set<String> getStreams(RuleRequestResponse request) {
        return CollectionUtils.isEmpty(request.streams()) ? Collections.emptySet() : request.streams();
    }

    private static Set<String> getStreamCategories(RuleRequestResponse request) {
        return CollectionUtils.isEmpty(request.streamCategories()) ? Collections.emptySet() : request.streamCategories();
    }

    /**
     * Returns an empty set when the rule's event definition is missing, instead of failing.
     */
    public Set<String> getNotificationIdsForRule(SigmaRuleDto ruleDto) {
        final Optional<EventDefinitionDto> eventDefinition = dbEventDefinitionService.get(ruleDto.eventDefinitionId());
        return eventDefinition.isPresent() ? getNotificationIds(eventDefinition.get()) : Set.of();
    }

    /**
     * Collected into a set, so a notification configured twice appears once.
     */
    private static Set<String> getNotificationIds(EventDefinitionDto eventDefinitionDto) {
        return eventDefinitionDto.notifications()
                .stream()
                .map(EventNotificationHandler.Config::notificationId)
                .collect(Collectors.toSet());
    }

    /**
     * find throws jakarta NotFoundException for an unknown id. A rule that is already enabled is
     * returned as-is, and its schedule is not touched. A missing event definition is recreated
     * first, so the schedule call below always receives an id that exists.
     */
    public SigmaRuleDto enable(String id, User user) {
        SigmaRuleDto sigmaRuleDto = find(id);
        if (sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already enabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }
        // Repair any missing Event definition
        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma event [{}/{}] is missing an event definition. Fixing...", sigmaRuleDto.title(), sigmaRuleDto.id());
            final EventDefinitionDto unsavedEventDefinition = SigmaEventDefinitionDtoFactory.create(sigmaRuleDto, Set.of());
            // Created without a schedule because scheduling happens once, below, for both the
            // repaired and the existing case.
            final EventDefinitionDto eventDefinitionDto = createEventDefinition(unsavedEventDefinition, user, false);
            dbRuleService.setEventDefinitionId(id, eventDefinitionDto.id());
            // Re-read so the local copy carries the newly written eventDefinitionId before it is
            // scheduled and saved.
            sigmaRuleDto = dbRuleService.get(id).orElseThrow(
                    () -> new RuntimeException("An unexpected error occurred when attempting to find Sigma rule"));
        }

        // Scheduling comes before the save, so if it throws, the stored rule stays disabled.
        eventDefinitionHandler.schedule(sigmaRuleDto.eventDefinitionId());

        return dbRuleService.save(sigmaRuleDto.toBuilder().updatedAt(DateTime.now(DateTimeZone.UTC)).enabled(true).build());
    }

    /**
     * A rule that is already disabled is returned unchanged. A missing event definition is only
     * logged, and the rule is still saved as disabled.
     */
    public SigmaRuleDto disable(String id) {
        final SigmaRuleDto sigmaRuleDto = find(id);
        if (!sigmaRuleDto.enabled()) {
            LOG.warn("Sigma rule [{}/{}] is already disabled.", sigmaRuleDto.title(), sigmaRuleDto.id());
            return sigmaRuleDto;
        }
        // Unschedule the event definition if it exists
        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to unschedule.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            eventDefinitionHandler.unschedule(sigmaRuleDto.eventDefinitionId());
        }

        SigmaRuleDto.Builder updatedBuilder = sigmaRuleDto.toBuilder()
                .updatedAt(DateTime.now(DateTimeZone.UTC))
                .enabled(false);
        return dbRuleService.save(updatedBuilder.build());
    }

    /**
     * enabled selects between the handler's create, which schedules, and createWithoutSchedule. A
     * null user becomes an empty Optional.
     */
    private EventDefinitionDto createEventDefinition(EventDefinitionDto unsavedEventDefinition, User user, boolean enabled) {
        final EventDefinitionDto eventDefinitionDto;
        if (enabled) {
            eventDefinitionDto = eventDefinitionHandler.create(unsavedEventDefinition, Optional.ofNullable(user));
        } else {
            eventDefinitionDto = eventDefinitionHandler.createWithoutSchedule(unsavedEventDefinition, Optional.ofNullable(user));
        }

        LOG.debug("Created event definition [{}] for Sigma rule.", eventDefinitionDto.id());
        return eventDefinitionDto;
    }

    /**
     * The database applies the query, the sort, the paging and the predicate. Each item on the
     * page then has its filters re-fetched and is turned into a summary, which costs one event
     * definition lookup and one query build per item. A missing grand total is reported as 0.
     */
    public PaginatedResponse<SigmaRuleSummary> findPaginated(String query, DateTimeZone queryTimeZone, int page, int perPage, SortOrder order, String sort, Predicate<SigmaRuleDto> filter) {
        PaginatedList<SigmaRuleDto> paginatedList = dbRuleService.allFiltered(query, queryTimeZone, page, perPage, order.toBsonSort(sort), filter);
        final List<SigmaRuleSummary> listItems = paginatedList.delegate()
                .stream()
                .map(this::getSigmaRuleWithRefetchedFilters)
                .map(this::buildRuleSummary)
                .toList();
        final PaginatedList<SigmaRuleSummary> paginatedListItems = new PaginatedList<>(listItems,
                paginatedList.pagination().total(), page, perPage, paginatedList.grandTotal().orElse(0L));
        return PaginatedResponse.create("sigma_rules", paginatedListItems);
    }

    /**
     * Notification ids come from the event definition. If query creation fails, the error is
     * logged and the summary is built without a query instead of failing the whole listing.
     */
    private SigmaRuleSummary buildRuleSummary(SigmaRuleDto dto) {
        final SigmaRuleSummary.Builder itemBuilder = SigmaRuleSummary.fromDto(dto);

        itemBuilder.notifications(getNotificationIdsForRule(dto));

        try {
            itemBuilder.query(sigmaFieldMapper.getQueryStringWithMappedFields(dto.parsedRule()));
        } catch (SigmaQueryCreationException e) {
            LOG.error("Error creating query for Sigma rule [{}]", dto.title(), e);
        }

        return itemBuilder.build();
    }

    /**
     * get throws for an unknown id. The rule is deleted before its event definition, so if
     * deleting the definition throws, the rule is already gone.
     */
    public void delete(String id) {
        final SigmaRuleDto sigmaRuleDto = get(id);
        dbRuleService.delete(id);
        // Delete any existing event definition
        if (dbEventDefinitionService.get(sigmaRuleDto.eventDefinitionId()).isEmpty()) {
            LOG.warn("Sigma rule [{}/{}] has no event definition to unschedule.", sigmaRuleDto.title(), sigmaRuleDto.id());
        } else {
            eventDefinitionHandler.delete(sigmaRuleDto.eventDefinitionId());
        }
    }

    /**
     * Processes each id on its own; any exception is turned into a message and does not stop the
     * remaining ids. An empty list means every action succeeded. For example, a DISABLE for ids
     * [a, b] where b does not exist returns one message naming rule [b].
     */
    public List<String> performBulkAction(BulkAction action, List<String> ids, User user) {
        final List<String> errors = new ArrayList<>();
        ids.forEach(id -> {
            try {
                switch (action) {
                    case ENABLE -> enable(id, user);
                    case DISABLE -> disable(id);
                    case DELETE -> delete(id);
                }
            } catch (Exception e) {
                final String error = StringUtils.f("An error occurred attempting to %s sigma rule [%s]: %s",
                        action.toString().toLowerCase(Locale.ROOT), id, ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            }
        });

        return errors;
    }

    /**
     * Rejects the whole request up front if any notification id is unknown. Each rule is loaded by
     * get outside the per-rule try block, so an id that does not exist throws out of the method
     * and stops the remaining ids, instead of being counted as a failure.
     */
    public BulkConfigUpdateResponse performBulkConfigUpdate(BulkConfigUpdateRequest request, User user) {
        validateConfigUpdateRequest(request);

        final List<String> errors = new ArrayList<>();
        AtomicInteger successCount = new AtomicInteger();

        request.ids()
                .stream()
                .map(this::get)
                .forEach(dto -> {
                    try {
                        final Optional<EventDefinitionDto> existingEventDefinition = dbEventDefinitionService.get(dto.eventDefinitionId());
                        final EventDefinitionDto resolvedEventDefinition;
                        // An existing definition is rebuilt with the request's notifications and
                        // updated in place; a missing one is recreated, scheduled only when the
                        // rule is enabled.
                        if (existingEventDefinition.isPresent()) {
                            resolvedEventDefinition = eventDefinitionHandler.update(
                                    SigmaEventDefinitionDtoFactory.createFromExisting(dto, existingEventDefinition.get(), request.notifications(), true),
                                    dto.enabled());
                            LOG.debug("Added notifications to event definition [{}] for Sigma rule [{}/{}].", resolvedEventDefinition.id(), dto.title(), dto.id());
                        } else {
                            LOG.warn("Failed to find event definition for sigma rule [{}/{}]. Recreating event definition...", dto.title(), dto.id());
                            resolvedEventDefinition = createEventDefinition(
                                    SigmaEventDefinitionDtoFactory.create(dto, request.notifications()),
                                    user, dto.enabled());
                        }

                        // Links the resolved definition, then saves the rule copy loaded before
                        // the loop with that definition id and a fresh updatedAt.
                        setEventDefinitionForSigmaRule(dto, resolvedEventDefinition);
                        dbRuleService.save(dto.toBuilder().eventDefinitionId(resolvedEventDefinition.id())
                                .updatedAt(DateTime.now(DateTimeZone.UTC)).build());

                        // AtomicInteger is used because a lambda cannot modify a local int.
                        successCount.incrementAndGet();
                    } catch (Exception e) {
                        final String error = StringUtils.f("An error occurred attempting to add notifications for sigma rule [%s]: %s",
                                dto.title(), ExceptionUtils.formatMessageCause(e));
                        errors.add(error);
                        LOG.error(error, e);
                    }
                });

        LOG.debug("Finished adding notifications to Sigma rules. Successes [{}] Failures [{}].",
                successCount.get(), errors.size());

        return BulkConfigUpdateResponse.builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Same as find: throws jakarta NotFoundException for unknown ids and re-fetches filters.
     */
    public SigmaRuleDto get(String id) {
        return find(id);
    }

    public SigmaRuleSummary getRule(String id) {
        return buildRuleSummary(find(id));
    }

    /**
     * Notification ids are passed in separately because they come from the event definition, not
     * from the rule.
     */
    private static RuleRequestResponse buildRequestResponseObject(SigmaRuleDto ruleDto,
                                                                  Set<String> notifications) {
        return RuleRequestResponse.builder()
                .id(ruleDto.id())
                .remediationSteps(ruleDto.remediationSteps())
                .streams(ruleDto.streams())
                .streamCategories(ruleDto.streamCategories())
                .notifications(notifications)
                .searchWithinMs(ruleDto.searchWithinMs())
                .executeEveryMs(ruleDto.executeEveryMs())
                .useCronScheduling(ruleDto.useCronScheduling())
                .cronExpression(ruleDto.cronExpression())
                .cronTimezone(ruleDto.cronTimezone())
                .ruleSource(ruleDto.ruleSource())
                .filters(ruleDto.filters())
                .build();
    }

    /**
     * Collects all errors before throwing, so one BadRequestException reports every problem joined
     * by ", ". The list returned by the parser must be mutable, because more errors are appended
     * to it. Cron is checked only when cron scheduling is on. create passes false and update
     * passes true for the optional-field checks.
     */
    private void validateRuleRequest(RuleRequestResponse request, boolean validateOptionalFields) throws BadRequestException {
        List<String> errors = sigmaRuleParser.validate(request.ruleSource(), validateOptionalFields);
        errors.addAll(validateTimes(request));
        errors.addAll(validateNotifications(request.notifications()));
        errors.addAll(validateStreams(request.streams()));
        if (request.useCronScheduling()) {
            String cronValidationError = validateCronExpression(request.cronExpression());
            if (cronValidationError != null) {
                errors.add(cronValidationError);
            }
        }
        if (!errors.isEmpty()) {
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    /**
     * Only the notification ids are checked for a bulk config update.
     */
    private void validateConfigUpdateRequest(BulkConfigUpdateRequest request) {
        final List<String> errors = validateNotifications(request.notifications());
        if (!errors.isEmpty()) {
            throw new BadRequestException("Sigma rule validation failed: " + String.join(", ", errors));
        }
    }

    /**
     * @param source the Sigma rule source (in YAML format) to validate
     * @return a list of error messages if the Sigma rule is invalid. Empty list otherwise.
     */
    public List<String> validate(String source) {
        // Always runs with the optional-field checks on.
        return sigmaRuleParser.validate(source, true);
    }

    /**
     * @param file the zip file data
     * @return the validation errors of each invalid Sigma rule file in the zip.
     */
    public SigmaRuleZipValidationResponse validateZip(FormDataBodyPart file) {
        // Each entry that is not a directory and not macOS metadata is read to the end of that
        // entry as text, in the platform default charset, and validated with optional-field
        // checks. Failing to read the archive becomes a BadRequestException.
        final SigmaRuleZipValidationResponse.Builder zipErrors = SigmaRuleZipValidationResponse.builder();
        final List<SigmaRuleZipValidationResponse.FileErrors> fileErrors = new ArrayList<>();

        try (ZipInputStream zipStream = new ZipInputStream(file.getEntityAs(InputStream.class))) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (!entry.isDirectory() && !entry.getName().startsWith(MACOS_METADATA_DIR)) {
                    fileErrors.add(SigmaRuleZipValidationResponse.FileErrors.builder()
                            .fileName(entry.getName())
                            .errors(sigmaRuleParser.validate(IOUtils.toString(zipStream, Charset.defaultCharset()), true))
                            .build());
                }
            }
        } catch (IOException e) {
            throw new BadRequestException(StringUtils.f("Failed to open zip file: %s", ExceptionUtils.formatMessageCause(e)), e);
        }

        // Files with no errors are dropped, so a zip in which every rule is valid yields an empty
        // error list.
        return zipErrors.errors(fileErrors.stream().filter(f -> !f.errors().isEmpty()).collect(Collectors.toList()))
                .build();
    }

    /**
     * Both checks on a field can fire together. For example, with a 5-minute minimum,
     * executeEveryMs of 0 gives two errors: one for being 0 or negative and one for being below
     * the minimum. A value exactly equal to the maximum or the minimum passes.
     */
    private List<String> validateTimes(RuleRequestResponse request) {
        List<String> errors = new ArrayList<>();

        if (request.searchWithinMs() <= 0) {
            errors.add(StringUtils.f("The supplied 'Search within the last' time [%d]ms cannot be 0 or negative.",
                    request.searchWithinMs()));
        }

        if (request.searchWithinMs() > maxSearchInterval.toMilliseconds()) {
            errors.add(StringUtils.f("'Search within the last' time cannot be greater than max search interval %s.",
                    maxSearchInterval.toString()));
        }

        if (request.executeEveryMs() <= 0) {
            errors.add(StringUtils.f("The supplied 'Execute every' time [%d]ms cannot be 0 or negative.",
                    request.executeEveryMs()));
        }

        if (request.executeEveryMs() < minExecutionInterval.toMilliseconds()) {
            errors.add(StringUtils.f("'Execute every' time cannot be less than minimum execution interval of %s.",
                    minExecutionInterval.toString()));
        }

        return errors;
    }

    /**
     * Produces one message for each id that the notification service cannot find; an empty
     * collection yields no errors.
     */
    private List<String> validateNotifications(Collection<String> notificationsIds) {
        return notificationsIds.stream()
                .filter(n -> dbNotificationService.get(n).isEmpty())
                .map(n -> StringUtils.f("Notification with ID [%s] does not exist.", n))
                .toList();
    }

    /**
     * Only the storage NotFoundException is recorded as a missing stream; any other exception from
     * load propagates to the caller.
     */
    private List<String> validateStreams(Collection<String> streamIds) {
        List<String> errors = new ArrayList<>();
        streamIds.forEach(s -> {
            try {
                streamService.load(s);
            } catch (NotFoundException e) {
                errors.add(StringUtils.f("Stream with ID [%s] does not exist.", s));
            }
        });

        return errors;
    }

    /**
     * Returns null when the expression is valid, and otherwise the validator's message for the
     * caller to add to its error list.
     */
    private String validateCronExpression(String expression) {
        try {
            CronUtils.validateExpression(expression);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Unlike get, returns empty for an unknown id and does not re-fetch filters.
     */
    public Optional<SigmaRuleDto> getAsOptional(String id) {
        return dbRuleService.get(id);
    }

    /**
     * Throws jakarta NotFoundException, which maps to a 404 response, and returns the rule with
     * its filters re-fetched.
     */
    private SigmaRuleDto find(String id) {
        Optional<SigmaRuleDto> sigmaRuleDtoOptional = dbRuleService.get(id);
        if (!sigmaRuleDtoOptional.isPresent()) {
            throw new jakarta.ws.rs.NotFoundException("Could not find Sigma rule " + id);
        }
        return getSigmaRuleWithRefetchedFilters(sigmaRuleDtoOptional.get());
    }

    /**
     * Each configured rule's source is loaded from GridFS by the rule's id into one shared buffer
     * and passed to create; per-rule failures are counted and reported. The GridFS load sits
     * outside the try block, so an exception from it is not recorded as a failure and ends the
     * loop.
     */
    public RuleImportResponse importRules(RuleImportRequest request, User user) {
        LOG.info("Beginning to import [{}] sigma rules.", request.rules().size());
        final List<String> errors = new ArrayList<>();

        AtomicInteger successCount = new AtomicInteger();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The buffer is reused across iterations, which is why it is reset in finally; otherwise
        // the next rule would receive the previous rule's bytes followed by its own.
        for (RuleImportRequest.RuleConfiguration rule : request.rules()) {
            gridFSFileService.loadFileStream(rule.id(), outputStream);

            try {
                create(RuleRequestResponse.builder()
                        .remediationSteps(rule.remediationSteps())
                        .streams(rule.streams())
                        .streamCategories(rule.streamCategories())
                        .notifications(rule.notifications())
                        .searchWithinMs(rule.searchWithinMs())
                        .executeEveryMs(rule.executeEveryMs())
                        .useCronScheduling(rule.useCronScheduling())
                        .cronExpression(rule.cronExpression())
                        .cronTimezone(rule.cronTimezone())
                        .ruleSource(outputStream.toString(StandardCharsets.UTF_8))
                        .filters(rule.filters())
                        .build(), user);
                successCount.incrementAndGet();
            } catch (Exception e) {
                final String error = StringUtils.f("Failed to create Sigma rule [%s]: [%s]",
                        rule.id(), ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.error(error, e);
            } finally {
                outputStream.reset();
            }
        }

        LOG.info("Finished importing Sigma rules. Successes [{}] Failures [{}].", successCount.get(), errors.size());

        return RuleImportResponse.builder()
                .successCount(successCount.get())
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Returns null when no stored rule matches the ids. One match is sent as a raw YAML file named
     * after its title, and several are sent as a zip. Bytes are written only when the
     * StreamingOutput runs.
     */
    public FileResponse downloadRules(Set<String> ruleIds) {
        final List<SigmaRuleDto> ruleList = dbRuleService.streamByIds(ruleIds).toList();
        if (ruleList.isEmpty()) {
            return null;
        }

        if (ruleList.size() == 1) {
            final SigmaRuleDto rule = ruleList.get(0);

            final String fileName = prepareRuleFileName(rule.title());
            return new FileResponse(fileName, (os) ->
                    os.write(rule.ruleSource().getBytes(StandardCharsets.UTF_8)));
        } else {
            return new FileResponse(
                    SIGMA_RULES_ZIP_NAME,
                    (os) -> {
                        ZipOutputStream out = new ZipOutputStream(os);
                        ruleList.forEach(r -> {
                            // Two titles that reduce to the same file name make putNextEntry
                            // throw; that rule is logged and left out of the archive.
                            ZipEntry e = new ZipEntry(prepareRuleFileName(r.title()));
                            try {
                                out.putNextEntry(e);
                                byte[] data = r.ruleSource().getBytes(StandardCharsets.UTF_8);
                                out.write(data, 0, data.length);
                                out.closeEntry();
                            } catch (IOException ex) {
                                LOG.error("Failed to add rule [{}] to the zip file. Skipping...", r.title());
                            }
                        });
                        // Closing finishes the archive by writing its trailing directory; it also
                        // closes the stream that was passed in.
                        out.close();
                    }
            );
        }
    }

    /**
     * Removes every run of non-word characters (anything other than letters, digits and
     * underscore) and adds ".yml". For example, "Suspicious PowerShell (Encoded)" becomes
     * "SuspiciousPowerShellEncoded.yml".
     */
    private static String prepareRuleFileName(final String title) {
        return title
                .replaceAll("\\W+", "")
                .concat(".yml");
    }

    /**
     * Each file part is matched to its configuration by the file name in its Content-Disposition.
     * A zip has every rule entry created with that one configuration, a YAML part is created
     * directly, and any other type is reported as an error. The success count is threaded through
     * createRule as its return value.
     */
    public RuleImportResponse upload(Map<String, RuleUploadConfiguration> fileConfigMap,
                                     List<FormDataBodyPart> files, User user) {
        final int ruleSize = fileConfigMap.size();
        LOG.debug("Beginning to upload [{}] sigma rules.", ruleSize);

        // A count mismatch is only logged; processing continues, and files without a configuration
        // are reported individually below.
        if (ruleSize != files.size()) {
            LOG.error("Did not receive equal number of body.rules [{}] and file objects [{}]. One of each must be provided.",
                    ruleSize, files.size());
        }

        final List<String> errors = new ArrayList<>();
        int successCount = 0;
        for (FormDataBodyPart filePart: files) {
            final String fileName = filePart.getContentDisposition().getFileName();
            final RuleUploadConfiguration config = fileConfigMap.get(fileName);

            // A file with no matching configuration is recorded as an error and skipped without
            // being read.
            if (config == null) {
                errors.add(StringUtils.f("Did not receive a configuration for file [%s].", fileName));
                continue;
            }

            if (filePart.getMediaType().equals(ZIP_MEDIA_TYPE)) {
                LOG.debug("Processing zip file [{}]...", fileName);

                try (ZipInputStream zipStream = new ZipInputStream(filePart.getEntityAs(InputStream.class))) {

                    ZipEntry entry;
                    while ((entry = zipStream.getNextEntry()) != null) {
                        if (!entry.isDirectory() && !entry.getName().startsWith(MACOS_METADATA_DIR)) {
                            LOG.debug("Processing zip file entry [{}]...", entry.getName());
                            // The zip stream is positioned at the current entry, so createRule
                            // reads only that entry's bytes; the entry name, including any
                            // directory path, is used in error messages.
                            successCount = createRule(entry.getName(), config, zipStream, successCount, user, errors);
                        }
                    }
                } catch (IOException e) {
                    final String error = StringUtils.f("Failed to open zip file [%s]: %s",
                            fileName, ExceptionUtils.formatMessageCause(e));
                    errors.add(error);
                    LOG.error(error, e);
                }
            } else if (YAML_MEDIA_TYPES.contains(filePart.getMediaType())) {
                successCount = createRule(fileName, config, filePart.getEntityAs(InputStream.class),
                        successCount, user, errors);
            } else {
                final String error = StringUtils.f("File [%s] had an unsupported media type: %s.",
                        fileName, filePart.getMediaType());
                errors.add(error);
                LOG.error(error);
            }
        }

        LOG.debug("Finished uploading Sigma rules. Successes [{}] Failures [{}].", successCount, errors.size());

        return RuleImportResponse.builder()
                .successCount(successCount)
                .failureCount(errors.size())
                .errors(errors)
                .build();
    }

    /**
     * Returns successCount plus one when the rule is created, and the count unchanged on any
     * failure, after appending a message to errors. The source is decoded in the platform default
     * charset, whereas importRules decodes as UTF-8.
     */
    private int createRule(String fileName, RuleUploadConfiguration config, InputStream fileStream,
                           int successCount, User user, List<String> errors) {
        final String ruleSource;

        try {
            ruleSource = IOUtils.toString(fileStream, Charset.defaultCharset());
        } catch (IOException e) {
            LOG.error("Failed to read data for file [{}]. Skipping...", fileName);
            errors.add(StringUtils.f("Failed to read data for file [%s].", fileName));
            return successCount;
        }

        try {
            create(RuleRequestResponse.builder()
                    .remediationSteps(config.remediationSteps())
                    .streams(config.streams())
                    .streamCategories(config.streamCategories())
                    .notifications(config.notifications())
                    .searchWithinMs(config.searchWithinMs())
                    .executeEveryMs(config.executeEveryMs())
                    .useCronScheduling(config.useCronScheduling())
                    .cronExpression(config.cronExpression())
                    .cronTimezone(config.cronTimezone())
                    .ruleSource(ruleSource)
                    .filters(config.filters())
                    .build(), user);
            successCount++;
        } catch (Exception e) {
            final String error = StringUtils.f("Failed to upload Sigma rule [%s]: %s",
                    fileName, ExceptionUtils.formatMessageCause(e));
            errors.add(error);
            LOG.error(error, e);
        }
        return successCount;
    }

    /**
     * When the re-fetcher is turned off, the rule is returned as stored; otherwise a copy with
     * re-fetched filters is built.
     */
    private SigmaRuleDto getSigmaRuleWithRefetchedFilters(SigmaRuleDto sigmaRule) {
        if (searchFiltersRefetcher.turnedOn()) {
            return sigmaRule.toBuilder()
                    .filters(searchFiltersRefetcher.reFetch(sigmaRule.filters()))
                    .build();
        } else {
            return sigmaRule;
        }
    }
    /**
     * Pairs the download's file name with the writer that streams its bytes.
     */
    public record FileResponse(String fileName, StreamingOutput output) {}
}
