/*
 * Maintains the ordered list of priority levels, each with an integer rank and a unique text, and
 * keeps the priority numbers on assets in step with it. A new priority is added after the highest
 * rank, and an update renames one. updatePriorities reorders the ranks, and delete removes a
 * level. Both of these rewrite the affected assets through AssetService.updatePriority before
 * changing the priority records.
 */
package org.zennoren.plugins.securityapp.asset;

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
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.StringUtils;

public class PriorityService {
    private final DBPriorityService dbPriorityService;
    private final AssetService assetService;

    @Inject
    public PriorityService(DBPriorityService dbPriorityService, AssetService assetService) {
        this.dbPriorityService = dbPriorityService;
        this.assetService = assetService;
    }

    public PaginatedList<Priority> findPaginated(final String query, final int page, final int perPage,
            final SortOrder order,
            final String sortByField,
            final Predicate<Priority> filter) {
        return dbPriorityService.findPaginated(query, page, perPage, order.toBsonSort(sortByField), filter);
    }

    public Priority create(String value) {
        final Optional<Priority> existingValue = dbPriorityService.getByText(value);
        if (existingValue.isPresent()) {
            throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
        }
        // A new level goes to the end of the order. Example: a highest rank of 3 gives the new
        // priority rank 4.
        int nextPriority = dbPriorityService.getHighestPriority() + 1;
        return dbPriorityService.save(Priority.builder()
                .priority(nextPriority)
                .text(value)
                .build());
    }

    public Priority update(String id, String value) {
        Priority existingPriority = dbPriorityService.get(id).orElseThrow(() ->
            new NotFoundException("Unable to find priority to update"));

        // If the text already belongs to this same priority, the stored priority is returned with
        // no write; if it belongs to another priority, the update is rejected.
        Optional<Priority> priorityByText = dbPriorityService.getByText(value);
        if (priorityByText.isPresent()) {
            if (!id.equals(priorityByText.get().id())) {
                throw new BadRequestException(StringUtils.f("Priority '%s' already exists", value));
            } else {
                return existingPriority;
            }
        }

        dbPriorityService.updateText(id, value);
        return existingPriority.toBuilder()
            .text(value)
            .build();
    }

    /**
     * The request must list as many priorities as are stored, and every stored id must appear in
     * it, or a BadRequestException is thrown.
     */
    public void updatePriorities(PrioritizeRequest request) {
        try (Stream<Priority> prioritiesStream = dbPriorityService.streamAll()) {
            final List<Priority> existingPriorities = prioritiesStream.toList();
            if (existingPriorities.size() != request.priorities().size()) {
                throw new BadRequestException("");
            }
            // Map of old priority value -> requested priority
            Map<Integer, Priority> updatedPriorityValues = existingPriorities.stream()
                .filter(existingPriority -> {
                    final Priority requestedPriority = request.priorities().stream()
                        .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                        .findFirst()
                        .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority."));
                    // Only priorities whose rank changes are kept, keyed by their old rank.
                    return existingPriority.priority() != requestedPriority.priority();
                })
                .collect(Collectors.toMap(Priority::priority, existingPriority -> request.priorities().stream()
                        .filter(p -> Objects.equals(p.id(), existingPriority.id()))
                        .findFirst()
                        .orElseThrow(() -> new BadRequestException("Attempted to update invalid priority.")))
                );

            // Asset ids are collected for every old rank before any asset is written. Example:
            // when ranks 1 and 2 swap, assets found at 1 are mapped to 2 and assets found at 2 to
            // 1, and no asset is matched twice.
            Map<String, Integer> assetsToUpdate = new HashMap<>();
            for (var entry: updatedPriorityValues.entrySet()) {
                Integer oldValue = entry.getKey();
                Priority newPriority = entry.getValue();
                try (Stream<String> assetIds = assetService.streamIdsWithPriority(oldValue)) {
                    assetIds.forEach(id -> assetsToUpdate.put(id, newPriority.priority()));
                }
            }
            assetsToUpdate.forEach(assetService::updatePriority);
            // Priority records are changed only after the assets, and each record is looked up by
            // id, so the new ranks do not clash during the loop.
            updatedPriorityValues.forEach((oldValue, newPriority) -> dbPriorityService.updatePriority(newPriority.id(), newPriority.priority()));
        }
    }

    /**
     * Assets with this rank are cleared by passing 0, and then the priority is removed; the ranks
     * of the other priorities stay as they are.
     */
    public void delete(String id) {
        final Priority priority = dbPriorityService.get(id)
                .orElseThrow(() -> new NotFoundException("Unable to find priority to delete"));

        try (Stream<String> assetsWithPriority = assetService.streamIdsWithPriority(priority.priority())) {
            assetsWithPriority.forEach(assetId -> assetService.updatePriority(assetId, 0));
        }

        dbPriorityService.delete(id);
    }
}
