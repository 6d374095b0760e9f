/*
 * Manages Illuminate bundles, which are zip archives that describe processing packs and spotlight
 * packs. Each upload is checked, the archive is stored through the file service, and a record is
 * kept through the DAO. Bundles can also be listed, looked up, searched for packs and deleted.
 * Activating a bundle, installing packs and uninstalling packs are each wrapped in a lambda and
 * submitted as an install task. Those lambdas read and change DAO state when the task runs, not
 * when it is submitted. All five changing operations first call the development-mode check, which
 * throws when that mode is on.
 */
package org.zennoren.plugins.illuminate.bundle;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.NotFoundException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentValidator;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.ProductionBundleContentFactory;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;
import org.zennoren.plugins.illuminate.installation.BundleInstaller;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallerService;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.rest.PackRecord;
import org.zennoren.plugins.illuminate.util.VersionCompatibilityChecker;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.Version;
import org.graylog2.rest.models.PaginatedResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties the bundle DAO, the file storage, the installer and the installer service together. It
 * holds no state of its own apart from injected collaborators and the two flags read at
 * construction.
 */
public class BundleManagementService {
    private static final Logger LOG = LoggerFactory.getLogger(BundleManagementService.class);

    /**
     * Content type recorded with every stored bundle archive.
     */
    private static final String CONTENT_TYPE_ZIP = "zip";

    /**
     * The same text is logged as a warning and used as the exception message.
     */
    private static final String DEV_MODE_MESSAGE = "Illuminate bundle management from the UI is disabled while in Development Mode";
    /**
     * Special version value that findBundleByVersion answers with the currently active bundle
     * instead of looking up a stored version string.
     */
    private static final String ACTIVE_BUNDLE = "active_bundle";
    /**
     * Version of the running server. Every pack's versionRequirements is checked against it, both
     * to set isCompatible on pack records and to decide which active packs are dropped when
     * another bundle is activated.
     */
    private static final com.github.zafarkhaja.semver.Version CURRENT_VERSION = Version.CURRENT_CLASSPATH.getVersion();

    /**
     * Captures the text after the first "tags:" up to the next semicolon or the end of the query,
     * non-greedily. For example, "ssh tags: auth,dns; x" captures " auth,dns".
     */
    private final Pattern tagsPattern = Pattern.compile("tags:(.*?)(?:;|$)");
    private final BundleDao bundleDao;
    private final FileService fileService;
    private final BundleInstaller bundleInstaller;
    private final ProductionBundleContentFactory productionBundleContentFactory;
    private final BundleContentValidator bundleContentValidator;
    private final IlluminateInstallerService installerService;
    private final InstallTask.Factory taskFactory;
    /**
     * When false, installPacksForBundle still marks packs enabled in the DAO but skips the
     * installer run.
     */
    private final boolean elasticSearchInstallationEnabled;
    /**
     * When true, every changing operation throws BundleOperationException before doing anything.
     */
    private final boolean developmentModeEnabled;

    /**
     * The file service is requested as the GridFS implementation but stored and used only through
     * the FileService interface.
     */
    @Inject
    BundleManagementService(BundleDao bundleDao,
                            GridFSFileService fileService,
                            BundleInstaller bundleInstaller,
                            ProductionBundleContentFactory productionBundleContentFactory,
                            BundleContentValidator bundleContentValidator,
                            IlluminateInstallerService installerService,
                            InstallTask.Factory taskFactory,
                            @Named("illuminate_elasticsearch_installation_enabled") boolean elasticSearchInstallationEnabled,
                            @Named("illuminate_development_mode_enabled") boolean developmentModeEnabled) {
        this.bundleDao = bundleDao;
        this.fileService = fileService;
        this.bundleInstaller = bundleInstaller;
        this.productionBundleContentFactory = productionBundleContentFactory;
        this.bundleContentValidator = bundleContentValidator;
        this.installerService = installerService;
        this.elasticSearchInstallationEnabled = elasticSearchInstallationEnabled;
        this.developmentModeEnabled = developmentModeEnabled;
        this.taskFactory = taskFactory;
    }

    /**
     * The order of steps matters here. The content is validated and the version is checked for a
     * duplicate before any file is stored. The archive is saved flagged temporary, then the record
     * is saved, and only then is the flag cleared. If the record save throws, the stored file
     * keeps its temporary flag.
     */
    public BundleRecord upload(@Nonnull String fileName, @Nonnull InputStream bundleZip) throws BundleOperationException {
        checkDevelopmentMode();
        // The whole stream is read into memory because the bytes are used twice: once to parse the
        // content and once to store the archive.
        final byte[] bundleFile = readBundleFile(bundleZip);

        final BundleContent bundleContent = productionBundleContentFactory.create(bundleFile);
        bundleContentValidator.validate(bundleContent);
        final BundleMetadata bundleMetadata = bundleContent.readMetadata();

        LOG.debug("Received a bundle upload request. Bundle id: {}, bundle version: {}, file name: {}, size: {} bytes",
                bundleMetadata.bundle().id(), bundleMetadata.bundle().version(), fileName, bundleFile.length);

        // A rejected duplicate version throws here, before fileService.save, so no archive is
        // stored for it.
        validateBundleVersion(bundleMetadata);
        // The returned id links the stored archive to the bundle record and is used again to clear
        // the temporary flag.
        final String bundleFileId = fileService.save(new ByteArrayInputStream(bundleFile), fileName, CONTENT_TYPE_ZIP, ImmutableMap.of("temporary", true));

        LOG.debug("Saving bundle {} version {}", bundleMetadata.bundle().id(), bundleMetadata.bundle().version());
        // countTotalBundles runs while the builder is filled, before bundleDao.save, so the count
        // does not include this record. Every pack starts disabled, a null requiredIndices becomes
        // an empty set, and a null spotlight pack list becomes an empty list.
        BundleRecord newBundleRecord = bundleDao.save(BundleRecord
                .builder()
                .id(new ObjectId())
                .bundleId(bundleMetadata.bundle().id())
                .version(bundleMetadata.bundle().version())
                .title(bundleMetadata.bundle().title())
                .description(bundleMetadata.bundle().description())
                .fileId(bundleFileId)
                .enabled(bundleDao.countTotalBundles() == 0) // if no bundles exist, enable the one we just uploaded
                .packs(bundleMetadata.packs()
                        .stream()
                        .map(p -> ProcessingPackRecord
                                .builder()
                                .packId(p.id())
                                .title(p.title())
                                .description(p.description())
                                .isCore(p.isCore())
                                .enabled(false)
                                .requiredIndices(p.requiredIndices() == null ? ImmutableSet.of() : p.requiredIndices())
                                .versionRequirements(p.versionRequirements())
                                .tags(p.tags())
                                .requiredPacks(p.requirements())
                                .build())
                        .collect(Collectors.toList()))
                .spotlightPacks(bundleMetadata.spotlightPacks() != null ? bundleMetadata.spotlightPacks()
                        .stream()
                        .map(p -> SpotlightPackRecord
                                .builder()
                                .packId(p.id())
                                .description(p.description())
                                .title(p.title())
                                .enabled(false)
                                .packPath(p.path())
                                .requiredProcessingPacks(p.requirements())
                                .versionRequirements(p.versionRequirements())
                                .tags(p.tags())
                                .isCore(p.isCore())
                                .build())
                        .collect(Collectors.toList()) : new ArrayList<>())
                .build());

        // Runs only after the record is persisted, which marks the archive as owned by a saved
        // bundle.
        fileService.setAdditionalMetadata(bundleFileId, ImmutableMap.of("temporary", false));
        return newBundleRecord;
    }

    /**
     * Looks the bundle up by exact version string and refuses enabled bundles. The archive is
     * removed first and the record second.
     */
    public void delete(String version) throws BundleNotFoundException, BundleEnabledException, BundleOperationException {
        checkDevelopmentMode();
        final BundleRecord bundle = bundleDao.readOneByVersion(version)
                .orElseThrow(() -> new BundleNotFoundException(StringUtils.f("A bundle with version [%s] could not be not found.", version)));
        if (bundle.enabled()) {
            throw new BundleEnabledException(StringUtils.f("Bundle version [%s] is enabled. Enabled bundle cannot be deleted.", version));
        }

        // A failure to delete the file is only logged, so the record is still removed even when
        // its archive cannot be deleted.
        try {
            fileService.delete(bundle.fileId());
        } catch (FileOperationException e) {
            LOG.warn("Error deleting file [{}] for bundle version [{}].", bundle.fileId(), version);
        }

        // The DAO returns how many records it removed. The success message is logged only when
        // that count is above zero.
        if (bundleDao.delete(bundle.id().toHexString()) > 0) {
            LOG.info("Deleted bundle version [{}] successfully.", version);
        }
    }

    /**
     * Turns an IOException into BundleOperationException. That type is thrown here and in
     * validateBundleVersion without a throws clause, so it is unchecked.
     */
    private byte[] readBundleFile(InputStream fileStream) {
        try {
            return IOUtils.toByteArray(fileStream);
        } catch (IOException e) {
            throw new BundleOperationException("Failed reading bundle's input stream!", e);
        }
    }

    /**
     * Rejects a bundle when the DAO counts any stored bundle with the same version string.
     */
    private void validateBundleVersion(BundleMetadata bundleMetadata) {
        final String bundleVersion = bundleMetadata.bundle().version();
        if (bundleDao.countBundlesByVersion(bundleVersion) > 0) {
            LOG.warn("Bundle version '{}' already exists", bundleVersion);
            throw new BundleOperationException(StringUtils.f("Bundle version '%s' already exists", bundleVersion));
        }
    }

    public List<BundleRecord> listManagedBundles() {
        // The list is sorted ascending by the parsed version. Bundles whose version parses to null
        // sort first. The result comes from toList, so it cannot be modified.
        return bundleDao.readAll().stream().sorted(Comparator.comparing(b -> IlluminateVersionParser.parse(b.version()), Comparator.nullsFirst(com.github.zafarkhaja.semver.Version::compareTo))).toList();
    }

    public Optional<BundleRecord> findBundleByVersion(String version) {
        // "active_bundle" never reaches the version lookup; it is answered from the active bundle
        // alone.
        if (ACTIVE_BUNDLE.equals(version)) {
            return bundleDao.getActiveBundle();
        }
        return bundleDao.readOneByVersion(version);
    }

    public Optional<BundleRecord> getActiveBundle() {
        return bundleDao.getActiveBundle();
    }

    /**
     * Throws IllegalArgumentException when the version is unknown. searchPacks resolves the same
     * bundle again. Dependencies are appended after the sorted matches. Pages are 1-based, and a
     * page of 0 or less is treated as page 1. For example, perPage 10 and page 3 skip 20 entries
     * and take 10. A perPage of 0 or less returns every result unpaged.
     */
    public PaginatedResponse<PackRecord> searchPaginatedPacks(String version, String query, int page, int perPage, boolean includeDeps) {
        BundleRecord bundleRecord = findBundleByVersion(version).orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No bundle with version '%s' found in the system!", version)));
        // Copied into an ArrayList because searchPacks returns an unmodifiable list and
        // dependencies are appended to it.
        List<PackRecord> searchResults = new ArrayList<>(searchPacks(version, query));

        if (includeDeps) {
            searchResults.addAll(getPackDependencies(searchResults, bundleRecord));
        }

        final List<PackRecord> paginated = perPage > 0
                ? searchResults.stream()
                .skip((long) perPage * Math.max(0, page - 1))
                .limit(perPage)
                .toList()
                : searchResults;
        // The total is the result count before paging, including any dependencies. The grand total
        // is every processing and spotlight pack in the bundle, core ones included.
        final PaginatedList<PackRecord> packRecords =
                new PaginatedList<>(paginated, searchResults.size(), page, perPage, (long) bundleRecord.packs().size() + bundleRecord.spotlightPacks().size());
        return PaginatedResponse.create("packs", packRecords);
    }

    /**
     * Converts both kinds of pack to PackRecord, keeps those matching the query, drops core packs,
     * and sorts by title ignoring case.
     */
    public List<PackRecord> searchPacks(String version, String query) {
        BundleRecord bundleRecord = findBundleByVersion(version).orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No bundle with version '%s' found in the system!", version)));
        List<PackRecord> records = getPackRecordList(bundleRecord);
        return records.stream()
                .filter(p -> filter(p, query))
                .filter(p -> !p.isCore())
                .sorted(Comparator.comparing(PackRecord::title, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * A null or empty query matches every pack. Otherwise the whole query is matched as an
     * English-lowercased substring of the title or description, or through the tag syntax.
     */
    private boolean filter(PackRecord packRecord, String query) {
        return org.apache.commons.lang3.StringUtils.isEmpty(query)
                || packRecord.title().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))
                || packRecord.description().toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH))
                || packContainsTags(packRecord, query);
    }

    /**
     * Only the first "tags:" section is used. It is split on commas, and a pack matches when any
     * of its tags contains any trimmed search tag, ignoring case. For example, "tags: Auth ,dns"
     * gives "auth" and "dns", and a tag "authentication" matches. A bare "tags:" yields one empty
     * search tag, which is contained in every tag, so any pack with at least one tag matches.
     */
    private boolean packContainsTags(PackRecord packRecord, String query) {
        Matcher tagsMatcher = tagsPattern.matcher(query);
        if (tagsMatcher.find()) {
            for (String searchTag : tagsMatcher.group(1).trim().split(",")) {
                if (packRecord.tags().stream()
                        .anyMatch(packTag -> packTag.toLowerCase(Locale.ENGLISH).contains(searchTag.trim().toLowerCase(Locale.ENGLISH)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects the requirement ids of the given packs into one set and returns every pack in the
     * bundle whose id is in it. Core packs are kept here. This goes one level deep: requirements
     * of the returned packs are not followed. Packs already in the input can be returned again.
     */
    private List<PackRecord> getPackDependencies(List<PackRecord> packs, BundleRecord bundle) {
        Set<String> dependencyPackIds = packs.stream()
                .flatMap(pack -> pack.requirements().stream())
                .collect(Collectors.toSet());

        return getPackRecordList(bundle).stream()
                .filter(pack -> dependencyPackIds.contains(pack.packId()))
                .toList();
    }

    /**
     * An unknown version throws the JAX-RS NotFoundException rather than a bundle exception. The
     * lambda runs later inside the install task and carries enabled packs over from whichever
     * bundle is active at that moment.
     */
    public void enableBundle(String version, String authorizationToken, String user) throws BundleOperationException {
        checkDevelopmentMode();
        final BundleRecord newBundle = findBundleByVersion(version).orElseThrow(() -> new NotFoundException(StringUtils.f("Bundle with version '%s' not found in the system!", version)));
        LOG.debug("Requested to enable bundle version '{}'", version);

        installerService.submitInstallTask(taskFactory.create(authorizationToken, version, !newBundle.packs().isEmpty(), true, false, !newBundle.spotlightPacks().isEmpty(),
                (status) -> {
                    // Read inside the task, before disableActiveBundle below, so it still returns
                    // the bundle being replaced.
                    final Optional<BundleRecord> activeBundle = bundleDao.getActiveBundle();
                    Set<String> activeProcessingPackIds;
                    Set<String> activeSpotlightPackIds;
                    status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE);

                    if (activeBundle.isPresent()) {
                        final BundleRecord bundle = activeBundle.get();
                        // Ids of processing packs enabled in the old bundle, which are the
                        // candidates to stay enabled in the new one.
                        activeProcessingPackIds = bundle.packs().stream().filter(ProcessingPackRecord::enabled).map(ProcessingPackRecord::packId).collect(Collectors.toSet());
                        // Finds packs that are active and whose new-bundle entry is not compatible
                        // with the running version. They are removed from the carried set and
                        // later handed to the lookup-entity handling.
                        var unsupportedActiveProcessingPackIds = newBundle.packs().stream()
                                .filter(p -> (activeProcessingPackIds.contains(p.packId()) && !VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION)))
                                .map(ProcessingPackRecord::packId).collect(Collectors.toSet());
                        activeProcessingPackIds.removeAll(unsupportedActiveProcessingPackIds);

                        // Indices come only from new-bundle packs that stay active after
                        // incompatible ones are removed.
                        Set<String> requiredIndexIds = newBundle.packs().stream()
                                .filter(p -> activeProcessingPackIds.contains(p.packId()))
                                .flatMap(p -> p.requiredIndices().stream())
                                .collect(Collectors.toSet());

                        bundleInstaller.updateStreams(version, requiredIndexIds, user);

                        Set<SpotlightPackRecord> activeSpotlightPacks = bundle.spotlightPacks().stream().filter(SpotlightPackRecord::enabled).collect(Collectors.toSet());
                        // When the new bundle has no spotlight packs, nothing is carried over, so
                        // no spotlight ids are marked or reinstalled.
                        activeSpotlightPackIds = newBundle.spotlightPacks().isEmpty() ? new HashSet<>() : activeSpotlightPacks.stream().map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                        Set<String> newSpotlightPackIds = newBundle.spotlightPacks().stream().map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                        // Two groups are uninstalled: new-bundle entries of active spotlights that
                        // are incompatible with the running version, and old-bundle active
                        // spotlights whose id no longer exists in the new bundle. The resulting
                        // set mixes records from both bundles.
                        Set<SpotlightPackRecord> spotlightsToUninstall = newBundle.spotlightPacks().stream()
                                .filter((p) -> activeSpotlightPackIds.contains(p.packId()) && !VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                                .collect(Collectors.toSet());
                        spotlightsToUninstall.addAll(activeSpotlightPacks.stream().filter(p -> !newSpotlightPackIds.contains(p.packId())).toList());

                        Set<String> spotlightIdsToUninstall = spotlightsToUninstall.stream().map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                        // Whatever is uninstalled is removed from the carried ids, so it is
                        // neither marked enabled nor reinstalled below.
                        activeSpotlightPackIds.removeAll(spotlightIdsToUninstall);

                        bundleInstaller.uninstallContentPacksForSpotlights(spotlightsToUninstall);
                        // Receives both bundles and the processing pack ids dropped for
                        // incompatibility.
                        bundleInstaller.handleNewBundleLookupEntities(bundle, newBundle, unsupportedActiveProcessingPackIds);

                        LOG.debug("Active bundle found with active processing packs: {} and active spotlight packs: {}", activeProcessingPackIds, activeSpotlightPackIds);
                    } else {
                        activeProcessingPackIds = new HashSet<>();
                        activeSpotlightPackIds = new HashSet<>();
                    }
                    // Runs whether or not an active bundle was found. Whatever is active is
                    // disabled first, then the requested version is enabled.
                    bundleDao.disableActiveBundle();
                    bundleDao.enableBundle(version);
                    Set<String> coreSpotlightPackIds = new HashSet<>();
                    // Core spotlights are added only when no spotlight ids were carried over, for
                    // example on first activation or when every active spotlight was dropped.
                    if (activeSpotlightPackIds.isEmpty()) {
                        coreSpotlightPackIds = newBundle.spotlightPacks().stream().filter(SpotlightPackRecord::isCore).map(SpotlightPackRecord::packId).collect(Collectors.toSet());
                    }
                    status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.ACTIVATE_BUNDLE);
                    status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
                    // The core ids are merged after markPacksAsEnabled, so they are installed but
                    // not marked. For example, with no carried spotlights and core {c1}, the
                    // marking gets an empty spotlight set and the installer gets {c1}.
                    if (!activeProcessingPackIds.isEmpty() || !activeSpotlightPackIds.isEmpty() || !coreSpotlightPackIds.isEmpty()) {
                        bundleDao.markPacksAsEnabled(version, activeProcessingPackIds, activeSpotlightPackIds);
                        if (!activeSpotlightPackIds.isEmpty() || !coreSpotlightPackIds.isEmpty()) {
                            activeSpotlightPackIds.addAll(coreSpotlightPackIds);
                            bundleInstaller.installContentPacksForSpotlightIds(activeSpotlightPackIds, user);
                        }
                    }
                    status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
                }
        ));
    }

    /**
     * The requested packs are compared against the currently active bundle, not against
     * bundleVersion. Only requested ids that are not already enabled there are installed. Core
     * spotlights are added when no enabled packs were found.
     */
    public void installPacksForBundle(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken, String user) throws BundleOperationException {
        checkDevelopmentMode();
        final Optional<BundleRecord> activeBundle = bundleDao.getActiveBundle();

        Set<String> spotlightPacksToInstall;
        Set<String> processingPacksToInstall;
        Set<String> coreSpotlightPacks;

        // Check if there is an active bundle. If there is, only select the packs to install that are not already enabled
        // If there is no active bundle, install all requested spotlight packs and processing packs
        boolean noEnabledSpotlightPacks = true;
        boolean noEnabledProcessingPacks = true;

        if (activeBundle.isPresent()) {
            List<SpotlightPackRecord> spotlightPackRecords = activeBundle.get().spotlightPacks();
            List<ProcessingPackRecord> processingPackRecords = activeBundle.get().packs();
            // Core spotlight ids come from the active bundle and are used only when
            // installCoreContentPacks is true.
            coreSpotlightPacks = spotlightPackRecords
                    .stream()
                    .filter(SpotlightPackRecord::isCore)
                    .map(SpotlightPackRecord::packId)
                    .collect(Collectors.toSet());

            // When the active bundle has no spotlight records or none are requested, the caller's
            // set itself is used as the install set, not a copy.
            if (!spotlightPackRecords.isEmpty() && !spotlightPackIds.isEmpty()) {
                Set<String> enabledSpotlightPackIds = spotlightPackRecords
                        .stream()
                        .filter(SpotlightPackRecord::enabled)
                        .map(SpotlightPackRecord::packId)
                        .collect(Collectors.toSet());
                // Updated only inside this branch. If the branch is skipped, the flag stays true.
                noEnabledSpotlightPacks = enabledSpotlightPackIds.isEmpty();
                spotlightPacksToInstall = spotlightPackIds.stream().filter(id -> !enabledSpotlightPackIds.contains(id)).collect(Collectors.toSet());
            } else {
                spotlightPacksToInstall = spotlightPackIds;
            }

            if (!processingPackRecords.isEmpty() && !processingPackIds.isEmpty()) {
                Set<String> enabledProcessingPackIds = processingPackRecords
                        .stream()
                        .filter(ProcessingPackRecord::enabled)
                        .map(ProcessingPackRecord::packId)
                        .collect(Collectors.toSet());
                noEnabledProcessingPacks = enabledProcessingPackIds.isEmpty();
                processingPacksToInstall = processingPackIds.stream().filter(id -> !enabledProcessingPackIds.contains(id)).collect(Collectors.toSet());
            } else {
                processingPacksToInstall = processingPackIds;
            }
        } else {
            spotlightPacksToInstall = spotlightPackIds;
            coreSpotlightPacks = new HashSet<>();
            processingPacksToInstall = processingPackIds;
        }

        LOG.debug("Requested to enable processing packs {} and spotlight packs {} for version '{}'", processingPackIds, spotlightPackIds, bundleVersion);

        // if there are no enabled packs, install the core spotlights automatically
        boolean installCoreContentPacks = noEnabledProcessingPacks && noEnabledSpotlightPacks;

        installerService.submitInstallTask(taskFactory.create(authorizationToken, bundleVersion, !processingPackIds.isEmpty(), false, !processingPackIds.isEmpty(), !spotlightPackIds.isEmpty(),
                status -> {
                    // Marking happens before the core ids are added, and it happens even when the
                    // Elasticsearch installation is disabled.
                    bundleDao.markPacksAsEnabled(bundleVersion, processingPacksToInstall, spotlightPacksToInstall);
                    if (installCoreContentPacks) {
                        // Changes the install set in place. That may be the caller's spotlight
                        // set, as noted above.
                        spotlightPacksToInstall.addAll(coreSpotlightPacks);
                    }

                    if (elasticSearchInstallationEnabled) {
                        bundleInstaller.installBundle(new BundleInstaller.InstallationRequest(bundleVersion, processingPacksToInstall, spotlightPacksToInstall, status, user));
                    } else {
                        LOG.warn("Illuminate Elasticsearch installation is disabled. Skipping automated Elasticsearch installation steps.");
                    }
                }
        ));
    }

    /**
     * Spotlight content packs are uninstalled first. Processing packs are removed from the active
     * bundle next, and the DAO flags are cleared last. processingPackIds is extended in place with
     * core pack ids when the request covers every enabled non-core pack.
     */
    public void uninstallPacksForBundle(String bundleVersion, Set<String> processingPackIds, Set<String> spotlightPackIds, String authorizationToken) throws BundleOperationException {
        checkDevelopmentMode();
        LOG.debug("Requested to disable processing packs {} and spotlight packs {} for version '{}'", processingPackIds, spotlightPackIds, bundleVersion);
        installerService.submitInstallTask(taskFactory.create(authorizationToken, bundleVersion, !processingPackIds.isEmpty(), false, false, !spotlightPackIds.isEmpty(),
                (status) -> {
                    if (!spotlightPackIds.isEmpty()) {
                        status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
                        bundleInstaller.uninstallContentPacksForSpotlightIds(spotlightPackIds);
                        status.recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
                    }
                    // Uninstall packs
                    if (!processingPackIds.isEmpty()) {
                        // Uses the active bundle rather than bundleVersion, and the task fails if
                        // no bundle is active.
                        BundleRecord bundle = bundleDao.getActiveBundle().orElseThrow(BundleInstallationException::noActiveBundleFound);
                        final List<ProcessingPackRecord> enabledNonCorePacks = bundle.packs().stream().filter(pack -> pack.enabled() && !pack.isCore()).toList();
                        // containsAll over an empty set is true, so any non-empty request also
                        // removes the core packs when no non-core pack is enabled. For example,
                        // enabled non-core {a, b} with request {a} keeps core, while {a, b}
                        // removes it.
                        if (processingPackIds.containsAll(enabledNonCorePacks.stream().map(ProcessingPackRecord::packId).collect(Collectors.toSet()))) {
                            processingPackIds.addAll(bundle.packs().stream().filter(ProcessingPackRecord::isCore).map(ProcessingPackRecord::packId).toList());
                            Set<SpotlightPackRecord> coreSpotlightPacks = bundle.spotlightPacks().stream().filter(SpotlightPackRecord::isCore).collect(Collectors.toSet());
                            bundleInstaller.uninstallContentPacksForSpotlights(coreSpotlightPacks);
                        }
                        bundleInstaller.uninstallLookupTableDbEntities(bundleVersion, processingPackIds);
                    }

                    // Runs even when nothing was uninstalled. Core processing ids added above are
                    // marked disabled as well.
                    bundleDao.markPacksAsDisabled(bundleVersion, processingPackIds, spotlightPackIds);
                }));
    }

    /**
     * Called first in each changing operation, so nothing is read or written when the mode is on.
     */
    private void checkDevelopmentMode() throws BundleOperationException {
        if (this.developmentModeEnabled) {
            LOG.warn(DEV_MODE_MESSAGE);
            throw new BundleOperationException(DEV_MODE_MESSAGE);
        }
    }

    /**
     * Processing records are listed before spotlight records. The "core" entry is removed from
     * processing requirements, which also keeps it out of the dependency lookup. isCompatible is
     * computed per pack against the running version.
     */
    public List<PackRecord> getPackRecordList(BundleRecord bundle) {

        List<PackRecord> packs = bundle.packs().stream()
                .map(p -> PackRecord.builder()
                        .type("PROCESSING")
                        .description(p.description())
                        .enabled(p.enabled())
                        .packId(p.packId())
                        .isCore(p.isCore())
                        .title(p.title())
                        .requirements(p.requiredPacks().stream().filter(req -> !req.equals("core")).toList())
                        .versionRequirements(p.versionRequirements())
                        .tags(p.tags())
                        .isCompatible(VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                        .build()).collect(Collectors.toList());

        packs.addAll(bundle.spotlightPacks().stream()
                .map(p -> PackRecord.builder()
                        .type("SPOTLIGHT")
                        .description(p.description())
                        .enabled(p.enabled())
                        .packId(p.packId())
                        .isCore(p.isCore())
                        .title(p.title())
                        .requirements(p.requiredProcessingPacks())
                        .versionRequirements(p.versionRequirements())
                        .tags(p.tags())
                        .isCompatible(VersionCompatibilityChecker.isCompatibleVersionStrings(p.versionRequirements(), CURRENT_VERSION))
                        .build()).toList());

        return packs;
    }

    /**
     * Delegates to the installer service, which tracks the progress steps recorded by the
     * submitted tasks.
     */
    public IlluminateInstallationStatus getInstallationStatus() {
        return installerService.getStatus();
    }
}
