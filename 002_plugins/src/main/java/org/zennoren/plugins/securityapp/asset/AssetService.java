/*
 * Manages asset records through the database services: it validates and saves new and edited
 * assets, builds REST responses from stored DTOs, keeps a revision history, and maintains
 * category, priority and vulnerability-factor data. Writes go through validateAsset and
 * getValidatedPriorityValue, which add messages to one error list that is thrown as a single
 * BadRequestException. If validation passes, addNewCategories registers unknown category values
 * and saveAndPostEvent persists the asset. Each update made through update bumps the revision and
 * then stores the pre-edit DTO in the history service, which getAssetHistory, getAssetRevision and
 * getAssetOnDay read back. The assetFactories map, keyed by the details type string, turns DTOs
 * into typed assets for both validation and responses.
 */
package org.zennoren.plugins.securityapp.asset;

import com.google.common.base.MoreObjects;
import com.mongodb.DuplicateKeyException;

import jakarta.inject.Inject;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.asset.model.Category;
import org.zennoren.plugins.securityapp.asset.model.DBAssetHistoryService;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.DBCategoryService;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.plugins.securityapp.asset.vulnerability.VulnerabilityFactorCalculator;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetService {
    private static final Logger LOG = LoggerFactory.getLogger(AssetService.class);
    /**
     * A single shared validator instance, used by isValidIp to accept either address family.
     */
    private static final InetAddressValidator INET_ADDRESS_VALIDATOR = InetAddressValidator.getInstance();

    private final DBAssetService dbAssetService;
    private final DBAssetHistoryService dbAssetHistoryService;
    private final DBPriorityService dbPriorityService;
    private final DBCategoryService dbCategoryService;
    /**
     * Keyed by the string in details().type(); validateAsset and toAssetResponse both look up the
     * factory with that string.
     */
    private final Map<String, Asset.Factory> assetFactories;

    @Inject
    public AssetService(DBAssetService dbAssetService,
                        DBAssetHistoryService dbAssetHistoryService,
                        DBPriorityService dbPriorityService,
                        DBCategoryService dbCategoryService,
                        Map<String, Asset.Factory> assetFactories) {
        this.dbAssetService = dbAssetService;
        this.dbAssetHistoryService = dbAssetHistoryService;
        this.dbPriorityService = dbPriorityService;
        this.dbCategoryService = dbCategoryService;
        this.assetFactories = assetFactories;
    }

    /**
     * The database applies the query, sort and filter; each stored DTO is then mapped through
     * toAssetResponse, and the page is rebuilt with the original total and grand total (0 when
     * none is reported) under the "assets" key.
     */
    public PaginatedResponse<AssetResponse> findPaginated(String query, int page, int perPage, SortOrder order,
                                                          String sort, Predicate<AssetDto> filter) {
        final PaginatedList<AssetDto> paginatedList = dbAssetService.findPaginated(query, page, perPage,
                order.toBsonSort(sort), filter);

        final List<AssetResponse> listItems = paginatedList.delegate().stream()
                .map(this::toAssetResponse)
                .collect(Collectors.toList());
        final PaginatedList<AssetResponse> paginatedListItems = new PaginatedList<>(listItems,
                paginatedList.pagination().total(), page, perPage,
                paginatedList.grandTotal().orElse(0L));

        return PaginatedResponse.create("assets", paginatedListItems);
    }

    public AssetResponse getAsset(String id) {
        final AssetDto assetDto = dbAssetService.get(id).orElseThrow(() -> new NotFoundException("No such asset."));
        return toAssetResponse(assetDto);
    }

    /**
     * Loads the stored asset first (404 if it is absent) so the full update below can copy fields
     * that callers cannot change from it.
     */
    public AssetDto update(final String id, final AssetDto assetDto, boolean updateScanFactor) {
        AssetDto existingAssetDto = dbAssetService.get(id)
                .orElseThrow(() -> new NotFoundException(
                        StringUtils.f("Unable to find asset with ID [%s] to edit.", id)));
        return update(id, assetDto, existingAssetDto, updateScanFactor);

    }

    /**
     * The caller supplies the editable fields, and server-owned fields come from existingAssetDto.
     * Example: a stored revision 3 is saved as revision 4, stamped with the current UTC time, and
     * keeps the stored createdAt and risk scores. A null priority keeps the stored priority, 0
     * clears it, and a value unknown to the priority store becomes a validation error.
     */
    public AssetDto update(final String id, final AssetDto assetDto, AssetDto existingAssetDto, boolean updateScanFactor) {
        AssetDto trimmedAsset = assetDto.toBuilder()
                .name(assetDto.name().trim())
                .build();
        // Validation runs on the trimmed name, so a name made only of spaces is reported as blank.
        final List<String> validationErrors = validateAsset(trimmedAsset);
        Integer validatedPriority = getValidatedPriorityValue(trimmedAsset.priority(), existingAssetDto.priority(), validationErrors);

        if (!validationErrors.isEmpty()) {
            throw new BadRequestException(StringUtils.f("Failed to edit asset. %s", String.join(", ", validationErrors)));
        }

        AssetDto updatedDto = trimmedAsset.toBuilder()
                .revision(existingAssetDto.revision() + 1)
                .revisionDate(DateTime.now(DateTimeZone.UTC))
            .createdAt(existingAssetDto.createdAt())
            .riskScore(existingAssetDto.riskScore())
            .normalizedRiskScore(existingAssetDto.normalizedRiskScore())
            .highestRiskScore(existingAssetDto.highestRiskScore())
                .build();

            // Scan-driven updates may replace the vulnerability factor, but all other edits keep
            // the stored one, even if the incoming DTO carries a different value.
            if (!updateScanFactor) {
                updatedDto = updatedDto.toBuilder()
                        .vulnerabilityFactor(existingAssetDto.vulnerabilityFactor())
                        .build();
            }

        // This copy becomes the history entry, and it is tagged with the live asset's id so that
        // revisions can be found by that id later.
        existingAssetDto = existingAssetDto.toBuilder()
            .originalId(id)
            .build();

        if (updatedDto.category() != null) {
            addNewCategories(updatedDto.category());
        }

        // The name of an imported asset cannot be changed through an edit, so the stored name
        // replaces the trimmed one even though validation checked the new name.
        if (existingAssetDto.importedFrom() != null) {
            updatedDto = updatedDto.toBuilder()
                .name(existingAssetDto.name())
                .build();
        }

        final AssetDto updatedAsset;
        try {
            // The import source, dn and source asset id are always taken from the stored asset, so
            // an edit cannot change them.
            updatedAsset = dbAssetService.saveAndPostEvent(updatedDto.toBuilder()
                .importedFrom(existingAssetDto.importedFrom())
                .id(id)
                .dn(existingAssetDto.dn())
                .sourceAssetId(existingAssetDto.sourceAssetId())
                .priority(validatedPriority)
                    .build());
        } catch (DuplicateKeyException e) {
            // The store rejects duplicate names without regard to case, and a duplicate-key error
            // is reported to the caller as a bad request.
            throw new BadRequestException(StringUtils.f("Failed to create asset [%s]. Asset name must be unique (case-insensitive).", updatedDto.name()));
        }
        // The history entry is written only after the save succeeds, so a rejected edit leaves no
        // orphan revision behind.
        dbAssetHistoryService.saveAssetRevision(existingAssetDto);
        return updatedAsset;
    }

    /**
     * Merges the requested categories into each listed asset and returns one error message per
     * asset that failed; an empty list means that every asset was updated. A failure on one asset
     * does not stop the loop.
     */
    public List<String> bulkAddCategories(List<String> ids, List<String> categories) {
        // List to collect errors during the process
        List<String> errors = new ArrayList<>();

        for (String id : ids) {
            try {
                // Fetch the existing asset by ID
                AssetDto existingAssetDto = dbAssetService.get(id)
                        .orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));

                // The set removes duplicates but does not keep order. Example: stored [a, b] plus
                // requested [b, c] gives {a, b, c} in no fixed order.
                Set<String> categorySet = new HashSet<>(categories);
                if (existingAssetDto.category() != null) {
                    categorySet.addAll(existingAssetDto.category());
                }
                // Update the asset with the provided categories

                AssetDto updatedAssetDto = existingAssetDto.toBuilder()
                        .category(new ArrayList<>(categorySet)) // Convert Set back to List
                        .build();

                // The full update path runs, so each changed asset gets a revision bump, a history
                // entry and any new categories registered, while its vulnerability factor stays
                // unchanged.
                update(id, updatedAssetDto, existingAssetDto, false);

            } catch (Exception e) {
                // If an error occurs for this asset, add it to the errors list
                errors.add(e.getMessage());
            }
        }
        return errors; // Return the list of errors
    }

    /**
     * New assets start at revision 1. Name and type errors are collected first, and priority
     * errors are added to the same list, so that one exception reports all problems together.
     */
    public AssetDto createAsset(AssetDto assetDto) {
        AssetDto trimmedAsset = assetDto.toBuilder()
            .name(assetDto.name().trim())
            .build();
        final List<String> validationErrors = validateAsset(trimmedAsset);
        trimmedAsset = trimmedAsset.toBuilder()
            .revision(1)
            .revisionDate(DateTime.now(DateTimeZone.UTC))
            .build();
        // When there is no priority, the asset is left without one. Because the original value
        // passed is null, both 0 and an invalid value end up as null, and an invalid value also
        // records an error.
        if (trimmedAsset.priority() != null) {
            final Integer priority = getValidatedPriorityValue(trimmedAsset.priority(), null, validationErrors);
            trimmedAsset = trimmedAsset.toBuilder()
                .priority(priority)
                .build();
        }
        if (!validationErrors.isEmpty()) {
            throw new BadRequestException(StringUtils.f("Failed to create asset. %s", String.join(", ", validationErrors)));
        }

        if (trimmedAsset.category() != null) {
            addNewCategories(trimmedAsset.category());
        }

        try {
            return dbAssetService.saveAndPostEvent(trimmedAsset);
        } catch (DuplicateKeyException e) {
            throw new BadRequestException(StringUtils.f("Failed to create asset [%s]. Asset name must be unique (case-insensitive).", trimmedAsset.name()));
        }
    }

    /**
     * An input DTO with an id is treated as an edit of an existing asset, and one without an id is
     * created. Each failure is logged and recorded with the asset name and its cause, and the loop
     * continues. Example: 5 inputs with 2 failures give "Saved [3] Assets with [2] errors". The
     * result is built with createSuccess whatever the error count.
     */
    public AssetImportResult saveImportedAssets(List<AssetDto> assetDtos, boolean updateScanFactor) {
        List<String> errors = new ArrayList<>();
        List<AssetDto> importedAssets = new ArrayList<>();
        for (AssetDto assetDto : assetDtos) {
            try {
                if (assetDto.id() != null) {
                    importedAssets.add(update(assetDto.id(), assetDto, updateScanFactor));
                } else {
                    importedAssets.add(createAsset(assetDto));
                }
            } catch (Exception e) {
                String error = StringUtils.f("Failed to save asset [%s]: [%s]", assetDto.name(), ExceptionUtils.formatMessageCause(e));
                errors.add(error);
                LOG.warn(error, e);
            }
        }
        return AssetImportResult.createSuccess(StringUtils.f("Saved [%s] Assets with [%s] errors", importedAssets.size(), errors.size()), importedAssets, errors);
    }

    public void delete(String id) {
        dbAssetService.deleteAndPostEvent(id);
    }

    public Stream<String> streamWithCategory(String category) {
        return dbAssetService.streamWithCategory(category)
                .map(AssetDto::id);
    }

    /**
     * Removes the first occurrence of oldValue and appends newValue; a null newValue only removes.
     * The write uses save rather than saveAndPostEvent, with no revision bump or history entry.
     */
    public void updateCategory(String assetId, String oldValue, String newValue) {
        AssetDto assetDto = dbAssetService.get(assetId)
                .orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
        List<String> categories = assetDto.category() != null ? assetDto.category() : new ArrayList<>();
        categories.remove(oldValue);
        if (newValue != null) {
            categories.add(newValue);
        }
        dbAssetService.save(assetDto.toBuilder()
                .category(categories)
                .build());
    }

    public Stream<String> streamIdsWithPriority(Integer value) {
        return dbAssetService.streamWithPriority(value)
            .map(AssetDto::id);
    }

    /**
     * Reports problems as returned messages instead of throwing. A priority of 0 clears the
     * asset's priority, which PriorityService.delete relies on. An unknown value leaves the asset
     * untouched and returns one error.
     */
    public List<String> updatePriority(String assetId, Integer priority) {
        AssetDto assetDto = dbAssetService.get(assetId)
                .orElseThrow(() -> new NotFoundException("Unable to find asset to edit."));
        List<String> errors = new ArrayList<>();
        final Integer newPriority = getValidatedPriorityValue(priority, assetDto.priority(), errors);
        if (errors.isEmpty()) {
            assetDto = assetDto.toBuilder()
                .priority(newPriority)
                .build();
            dbAssetService.save(assetDto);
        }
        return errors;
    }

    public Optional<AssetDto> getWithName(String name) {
        return dbAssetService.getWithName(name);
    }

    public PaginatedResponse<AssetResponse> getAssetHistory(String id, int page, int perPage, SortOrder order) {
        // History entries are matched by the live asset id that update stores in them, and are
        // sorted by revision date in the order requested.
        String query = "orig_id:" + id;
        PaginatedList<AssetDto> dtoList = dbAssetHistoryService.findPaginated(query, page, perPage, order,
                "rev_date", null);
        final List<AssetResponse> listItems = dtoList.delegate().stream()
            .map(this::toAssetResponse)
            .collect(Collectors.toList());
        final PaginatedList<AssetResponse> paginatedListItems = new PaginatedList<>(listItems,
            dtoList.pagination().total(), page, perPage,
            dtoList.grandTotal().orElse(0L));
        return PaginatedResponse.create("asset_history", paginatedListItems);
    }

    /**
     * A missing revision is reported as a bad request, not as not-found.
     */
    public AssetResponse getAssetRevision(String id, Integer revision) {
        final AssetDto dto = dbAssetHistoryService.getRevision(id, revision)
            .orElseThrow(() -> new BadRequestException("No such asset revision"));
        return toAssetResponse(dto);
    }

    /**
     * Returns the asset as it stood at the given instant, or null if it did not exist yet. The
     * history stream is treated as oldest first. With no history, the live asset is returned if
     * its revision date is before the instant, and a missing live asset raises BadRequest.
     */
    public AssetResponse getAssetOnDay(String id, DateTime date) {
        // Current version of the asset, if it still exists
        final AssetDto currentAsset = dbAssetService.get(id).orElse(null);

        final List<AssetDto> allRevisions;
        try (Stream<AssetDto> stream = dbAssetHistoryService.streamAllOrderedRevisions(id)) {
            allRevisions = stream.toList();
        }
        if (allRevisions.isEmpty()) {
            // No revisions found, so return current version of the asset if it exists, and check if it existed at the
            // given date

            if (currentAsset == null) {
                throw new BadRequestException("No such asset");
            } else {
                if (currentAsset.revisionDate().isBefore(date)) {
                    return toAssetResponse(currentAsset);
                } else {
                    // Asset didn't exist in the given time.
                    return null;
                }
            }
        }

        // There are revisions for this asset, find the latest revision on the given date

        // Check if the first revision was created after the given date, then there was nothing in the given time
        AssetDto revisionOnDate = allRevisions.get(0);
        // The oldest history entry marks when the asset first existed, so an earlier instant gives
        // null.
        if (revisionOnDate.revisionDate().isAfter(date)) {
            return null;
        }

        // Loop over all revisions to find the latest revision before the given date
        for (int i = 1; i < allRevisions.size(); i++) {
            AssetDto rev = allRevisions.get(i);

            if (!rev.revisionDate().isBefore(date.toInstant())) {
                // revision on/after requested time

                // return the latest revision fitting this condition
                return toAssetResponse(revisionOnDate);
            }
            revisionOnDate = rev;
        }

        // There is still a revision left, it's the last one before the requested date
        return toAssetResponse(revisionOnDate);
    }

    public Stream<AssetDto> streamAllByIdField(Set<String> ids) {
        // Ids are converted to ObjectId, whose constructor throws IllegalArgumentException for
        // text that is not a valid hex id.
        final Set<ObjectId> objectIds = ids.stream().map(ObjectId::new).collect(Collectors.toSet());
        return dbAssetService.streamAllByIdField("_id", objectIds);
    }

    /**
     * An empty scan set clears all vulnerabilities reported by the scanner; otherwise only those
     * from the listed scans are cleared. The factors are recalculated afterwards, and the count
     * returned is the one from the clearing step.
     */
    public long clearVulnerabilities(String scannerId, Set<String> scanIds) {
        long updateCount;
        if (!scanIds.isEmpty()) {
            updateCount = dbAssetService.clearVulnerabilities(scannerId, scanIds);
        } else {
            updateCount = dbAssetService.clearVulnerabilities(scannerId);
        }
        recalculateVulnerabilityFactors(scannerId);
        return updateCount;
    }

    public long deleteByImportedFrom(String importId) {
        return dbAssetService.deleteByImportedFrom(importId);
    }

    /**
     * Runs after the clear, so each asset that still lists a vulnerability from this scanner gets
     * a factor based on what remains. All new factors are written in one bulk call.
     */
    private void recalculateVulnerabilityFactors(String scannerId) {
        List<AssetDto> assetsToRecalculate = dbAssetService.getAllByAssetField("vulnerabilities.scanner_id", scannerId);
        final Set<DBAssetService.VulnerabilityFactorUpdate> updates = assetsToRecalculate.stream()
                .map(a -> new DBAssetService.VulnerabilityFactorUpdate(a.id(), VulnerabilityFactorCalculator.calculateForAsset(a)))
                .collect(Collectors.toSet());
        dbAssetService.bulkSetVulnerabilityFactors(updates);
    }

    /**
     * A blank name stops validation with a single error. Otherwise the type string selects the
     * typed validator, and any type other than "machine" or "user" gives a single unsupported-type
     * error.
     */
    private List<String> validateAsset(AssetDto assetDto) {
        if (assetDto.name().isEmpty()) {
            return List.of("Asset name cannot be blank");
        }
        final var assetType = assetDto.details().type();

        final var factory = this.assetFactories.get(assetDto.details().type());

        if ("machine".equals(assetType)) {
            return validateMachineAsset((MachineAsset) factory.create(assetDto));
        } else if ("user".equals(assetType)) {
            return validateUserAsset((UserAsset) factory.create(assetDto));
        }
        return List.of(StringUtils.f("Unsupported asset type '%s'", assetType));
    }

    /**
     * A machine needs at least one hostname, IP address or MAC address. Only IP addresses are
     * checked for format, and each invalid one adds its own error.
     */
    private List<String> validateMachineAsset(MachineAsset asset) {
        final MachineAsset.Details details = asset.getAssetDetails();
        List<String> errors = new ArrayList<>();
        if (listIsNullOrEmpty(details.hostnames()) && listIsNullOrEmpty(details.ipAddresses()) && listIsNullOrEmpty(details.macAddresses())) {
            errors.add("Asset must either have a hostname, IP address, or MAC address.");
        } else if (!listIsNullOrEmpty(details.ipAddresses())) {
            for (String ip : details.ipAddresses()) {
                if (!isValidIp(ip)) {
                    errors.add(StringUtils.f("'%s' is not a valid IP address", ip));
                }
            }
        }
        return errors;
    }

    /**
     * Both checks run independently, so a user asset with no username and two bad email addresses
     * yields three errors.
     */
    private List<String> validateUserAsset(UserAsset asset) {
        final UserAsset.Details details = asset.getAssetDetails();
        List<String> errors = new ArrayList<>();
        if (listIsNullOrEmpty(details.usernames())) {
            errors.add("User Asset must have at least one username.");
        }
        if (!listIsNullOrEmpty(details.emailAddresses())) {
            for (String email : details.emailAddresses()) {
                if (!isValidEmail(email)) {
                    errors.add(StringUtils.f("'%s' is not a valid email address.", email));
                }
            }
        }
        return errors;
    }

    private boolean listIsNullOrEmpty(final List<String> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Adds a Category record for each value that the category store does not yet hold; values it
     * already holds are left as they are.
     */
    private void addNewCategories(final List<String> assetCategories) {
        for (String category : assetCategories) {
            if (dbCategoryService.getByValue(category).isEmpty()) {
                dbCategoryService.save(Category.builder()
                    .category(category)
                    .build());
            }
        }
    }

    /**
     * Resolves the priority to store. Null keeps originalValue, 0 clears it to null, and a value
     * known to the priority store is accepted. Any other value appends an error and returns
     * originalValue. Example: original 2 and new 5 with no priority 5 gives an error, and 2 is
     * returned.
     */
    private Integer getValidatedPriorityValue(Integer newValue, Integer originalValue, List<String> errors) {
        Integer validatedValue = originalValue;
        if (newValue != null) {
            if (newValue == 0) {
                validatedValue = null;
            } else if (dbPriorityService.getByValue(newValue).isPresent()) {
                validatedValue = newValue;
            } else {
                errors.add(StringUtils.f("Invalid value for field: %s", "priority"));
            }
        }
        return validatedValue;
    }
    /**
     * Accepts an address written in either IPv4 or IPv6 form.
     */
    public static boolean isValidIp(final String value) {
        return INET_ADDRESS_VALIDATOR.isValidInet4Address(value) || INET_ADDRESS_VALIDATOR.isValidInet6Address(value);
    }

    /**
     * Parsing in the constructor and the stricter validate() call can both throw AddressException,
     * and either one makes the address invalid.
     */
    private boolean isValidEmail(String value) {
        try {
            var email = new InternetAddress(value);
            email.validate();
        } catch (AddressException e) {
            return false;
        }
        return true;
    }


    /**
     * Null dn becomes "", and null categories or vulnerabilities become empty lists, so clients
     * never get nulls for these fields. The details part comes from the typed asset that the
     * factory for the DTO's type creates.
     */
    public AssetResponse toAssetResponse(AssetDto dto) {
        final Asset asset = this.assetFactories.get(dto.details().type()).create(dto);
        return AssetResponse.create(
            dto.id(),
            dto.name(),
            dto.createdAt(),
            MoreObjects.firstNonNull(dto.dn(), ""),
            MoreObjects.firstNonNull(dto.category(), List.of()),
            dto.priority(),
            dto.importedFrom(),
            dto.revision(),
            dto.revisionDate(),
            asset.getAssetDetailsResponse(),
            MoreObjects.firstNonNull(dto.vulnerabilities(), List.of()),
            dto.riskScore(),
            dto.normalizedRiskScore());
    }
}
