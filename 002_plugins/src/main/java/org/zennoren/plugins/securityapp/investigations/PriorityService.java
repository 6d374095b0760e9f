/*
 * Manages the list of investigation priorities stored through DBPriorityService and keeps
 * investigations and the investigations config consistent with it. Each priority has a unique text
 * and an integer value. Creating a priority appends the next value. Reordering rewrites the
 * changed values and moves every investigation from an old value to its new one. Deleting first
 * resets the affected investigations to 0. The default priority is kept only as an id in
 * InvestigationsConfig, and that id is read back when building paginated responses to mark the
 * default.
 */
package org.zennoren.plugins.securityapp.investigations;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.plugins.securityapp.investigations.model.DBPriorityService;
import org.zennoren.plugins.securityapp.investigations.model.InvestigationsConfig;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResponse;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.StringUtils;

public class PriorityService {
    private final DBPriorityService dbPriorityService;
    private final InvestigationService investigationService;

    @Inject
    public PriorityService(
            DBPriorityService dbPriorityService,
            InvestigationService investigationService
    ) {
        this.dbPriorityService = dbPriorityService;
        this.investigationService = investigationService;
    }

    public PaginatedList<PriorityResponse> findPaginated(String query, int page, int perPage, SortOrder order, String sortByField, Predicate<Priority> filter) {
        // SortOrder turns the field name into the BSON sort document the database query expects.
        return responseListOf(dbPriorityService.findPaginated(query, page, perPage, order.toBsonSort(sortByField), filter));
    }

    public Priority create(String value) {
        // Texts must be unique, so a duplicate is a 400. The new priority goes after the current
        // highest value, e.g. a highest value of 3 gives 4.
        final Optional<Priority> existingValue = dbPriorityService.getByText(value);
        if (existingValue.isPresent()) {
            throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
        }
        final int nextPriority = dbPriorityService.getHighestPriority() + 1;
        return dbPriorityService.save(Priority.builder().priority(nextPriority).text(value).build());
    }

    public Priority update(String id, String value) {
        // get existing object
        final Priority existingPriority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to update"));
        final Optional<Priority> priorityByText = dbPriorityService.getByText(value);

        // verify text isn't already in use by a different priority
        if (priorityByText.isPresent()) {
            // If the text already belongs to this same id, nothing is written and the stored
            // priority is returned. If it belongs to another id, the request is a 400.
            if (id.equals(priorityByText.get().id())) {
                // no changes
                return existingPriority;
            }
            throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
        }

        dbPriorityService.updateText(id, value);
        // Returns a locally built copy with the new text rather than re-reading the stored
        // document.
        return existingPriority.toBuilder().text(value).build();
    }

    public void updatePriorities(PrioritizeRequest request) {
        final List<Priority> existingPriorities = dbPriorityService.streamAll().collect(Collectors.toList());
        // The request must list exactly as many priorities as exist; any count mismatch is a 400
        // with an empty message.
        if (existingPriorities.size() != request.priorities().size()) {
            throw new BadRequestException("");
        }

        // map old priority values of changed priorities to their requested state
        final Map<Integer, Priority> updatedPriorityValues = existingPriorities
                .stream()
                .filter(existingPriority -> {
                    // Each existing priority needs a request entry with the same id, otherwise the
                    // request is a 400. Only priorities whose value changes are kept.
                    final Priority newPriority = request.priorities()
                            .stream()
                            .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                            .findFirst()
                            .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."));
                    // The map is keyed by old value, so if two changed priorities share an old
                    // value, Collectors.toMap throws IllegalStateException.
                    return existingPriority.priority() != newPriority.priority();
                })
                .collect(Collectors.toMap(Priority::priority, existingPriority -> request.priorities()
                        .stream()
                        .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                        .findFirst()
                        .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."))));

        // Investigation moves are collected first and written afterwards, so every lookup uses the
        // old values. Example: A=1, B=2 reordered to A=2, B=1 maps 1 to A and 2 to B.
        // Investigations at 1 are queued for 2 and those at 2 for 1, so a swap never moves an
        // investigation twice.
        final Map<String, Integer> investigationsToUpdate = new HashMap<>();

        // get changed enumerated values
        for (Map.Entry<Integer, Priority> entry : updatedPriorityValues.entrySet()) {
            Integer oldValue = entry.getKey();
            Priority newPriority = entry.getValue();
            final List<String> investigationIDs = investigationService.getWithPriority(oldValue);

            // now that we have priority values, we have to update any investigations that are using those priorities
            investigationIDs.forEach(id -> investigationsToUpdate.put(id, newPriority.priority()));
        }

        // Investigations are rewritten before the priority documents get their new values.
        investigationsToUpdate.forEach(investigationService::updatePriority);
        updatedPriorityValues.forEach((old, newPriority) -> dbPriorityService.updatePriority(newPriority.id(), newPriority.priority()));
    }

    public void delete(String id) {
        // get existing object so we can reference the value
        final Priority priority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to delete"));
        // Investigations holding this value are reset to 0 before the priority is removed, so none
        // keeps the deleted value.
        final List<String> investigationsWithPriority = investigationService.getWithPriority(priority.priority());

        // if any investigations are found with this value, set them to 0
        if (!investigationsWithPriority.isEmpty()) {
            investigationsWithPriority.forEach(invId -> investigationService.updatePriority(invId, 0));
        }

        dbPriorityService.delete(id);
    }

    public Priority setDefault(String id) {
        final Priority priority = dbPriorityService.get(id).orElseThrow(() -> new NotFoundException("Unable to find priority to update"));
        // Only the default id changes; toBuilder copies the rest of the config through unchanged.
        final InvestigationsConfig config = investigationService.getConfig();
        investigationService.updateConfig(
                config.toBuilder().defaultPriorityId(priority.id()).build()
        );
        return priority;
    }

    public void removeDefault() {
        final InvestigationsConfig config = investigationService.getConfig();
        // Clears the default by storing a null id, which leaves every priority in responses marked
        // as not default.
        investigationService.updateConfig(config.toBuilder().defaultPriorityId(null).build());
    }

    private PaginatedList<PriorityResponse> responseListOf(PaginatedList<Priority> priorities) {
        // The config is read once per page. Each priority is marked default when its id equals the
        // stored id.
        String defaultPriorityId = investigationService.getConfig().defaultPriorityId();
        final List<PriorityResponse> responses = priorities.stream().map(p -> PriorityResponse.Builder.fromPriority(p).isDefault(Objects.equals(p.id(), defaultPriorityId)).build()).toList();
        // Pagination totals are copied from the source list, and grandTotal becomes null when it
        // is absent.
        return new PaginatedList<>(responses, priorities.pagination().total(), priorities.pagination().page(), priorities.pagination().perPage(), priorities.grandTotal().orElse(null));
    }
}
