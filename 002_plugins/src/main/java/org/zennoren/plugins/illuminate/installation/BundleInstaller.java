package org.zennoren.plugins.illuminate.installation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleContentResolver;
import org.zennoren.plugins.illuminate.bundle.content.BundleFile;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.lookup.DuplicateEntityException;
import org.zennoren.plugins.illuminate.lookup.LookupEntityService;
import org.graylog2.contentpacks.model.ContentPackInstallation;
import org.graylog2.contentpacks.model.ContentPackV1;
import org.graylog2.contentpacks.model.constraints.Constraint;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IndexNotFoundException;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetValidator;
import org.graylog2.indexer.MongoIndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetConfigFactory;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indices.IndicesAdapter;
import org.graylog2.plugin.streams.Stream;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.storage.SearchVersion;
import org.graylog2.storage.providers.ElasticsearchVersionProvider;
import org.graylog2.streams.StreamImpl;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundleInstaller {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final BundleDao bundleDao;
    private final BundleContentResolver bundleContentResolver;
    private final IndicesAdapter indicesAdapter;
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory mongoIndexSetFactory;
    private final IndexSetValidator indexSetValidator;
    private final StreamService streamService;
    private final BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader;
    private final ElasticsearchVersionProvider elasticsearchVersionProvider;
    private final IlluminateContentPackInstaller contentPackInstaller;
    private final LookupEntityService lookupEntityService;
    private final IndexSetConfigFactory indexSetConfigFactory;

    /**
     * This value tags the index set configs created here and is also used to find them again.
     */
    private static final String ILLUMINATE_INDEX_TEMPLATE_TYPE = "illuminate_content";

    @Inject
    public BundleInstaller(BundleDao bundleDao,
                           BundleContentResolver bundleContentResolver,
                           IndicesAdapter indicesAdapter,
                           IndexSetService indexSetService,
                           MongoIndexSet.Factory mongoIndexSetFactory,
                           IndexSetValidator indexSetValidator,
                           StreamService streamService,
                           BundleElasticsearchFileContentReader bundleElasticsearchFileContentReader,
                           ElasticsearchVersionProvider elasticsearchVersionProvider,
                           IlluminateContentPackInstaller contentPackInstaller,
                           LookupEntityService lookupEntityService,
                           IndexSetConfigFactory indexSetConfigFactory) {
        this.bundleDao = bundleDao;
        this.bundleContentResolver = bundleContentResolver;
        this.indicesAdapter = indicesAdapter;
        this.indexSetService = indexSetService;
        this.mongoIndexSetFactory = mongoIndexSetFactory;
        this.indexSetValidator = indexSetValidator;
        this.streamService = streamService;
        this.bundleElasticsearchFileContentReader = bundleElasticsearchFileContentReader;
        this.elasticsearchVersionProvider = elasticsearchVersionProvider;
        this.contentPackInstaller = contentPackInstaller;
        this.lookupEntityService = lookupEntityService;
        this.indexSetConfigFactory = indexSetConfigFactory;
    }

    public void installBundle(InstallationRequest request) {
        try {
            logger.debug("Received installation request: {}", request.toString());
            // read bundle data
            final String bundleVersionToInstall = request.getBundleVersion();
            logger.debug("Querying a bundle record from the database");
            final BundleRecord targetBundle = bundleDao.readOneByVersion(bundleVersionToInstall)
                    .orElseThrow(() -> BundleInstallationException.bundleNotFound(request.getBundleVersion()));
            logger.debug("The bundle record has been found in the database: {}", targetBundle);

            logger.debug("Reading the bundle content...");
            final BundleContent bundleContent = bundleContentResolver.getBundleContent(targetBundle.version());
            logger.debug("The bundle content has been found and read.");

            // Install indices and streams required for the processing pack installation
            logger.info("Installing required indices in Elasticsearch...");
            request.getStatus()
                    .recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES);
            // Gather all indices required by the enabled processing packs.
            Set<String> requiredIndexIds = targetBundle.packs().stream()
                    .filter(p -> request.getProcessingPackIds().contains(p.packId()))
                    .flatMap(p -> p.requiredIndices().stream())
                    .collect(Collectors.toSet());
            List<IndexSetWithMetadata> installedIndexSets = bundleContent.readMetadata().findIndices(requiredIndexIds).stream()
                    .map(idx -> installRequiredIndex(idx, bundleContent, targetBundle, request.getUser()))
                    .toList();
            logger.info("Successfully finished installing required indices in Elasticsearch.");

            // Filter out any index set that was just created by the installRequiredIndex call
            Set<String> newIndexSetConfigIds = installedIndexSets.stream()
                    .filter(IndexSetWithMetadata::isNewlyCreated)
                    .map(is -> is.getIndexSet().getConfig().id())
                    .collect(Collectors.toSet());
            // A prefix can be required by more than one index. The first call creates the index
            // set and later calls find it as existing, so they are flagged as not new. Excluding
            // their config ids as well keeps an index set created in this run from being cycled.
            Set<IndexSet> indexSetsRequiringRotation = installedIndexSets.stream()
                    .filter(ism -> !ism.isNewlyCreated() && !newIndexSetConfigIds.contains(ism.getIndexSet().getConfig().id()))
                    .map(IndexSetWithMetadata::getIndexSet)
                    .collect(Collectors.toSet());
            request.getStatus()
                    .recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_INDICES);

            logger.info("Rotating indices for all {} non-new index sets...", indexSetsRequiringRotation.size());
            request.getStatus()
                    .recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES);
            // Rotate indices for all index sets that weren't just created.
            // Newly created index sets will already have a newly created index that contains the updated mappings.
            indexSetsRequiringRotation.forEach(IndexSet::cycle);
            request.getStatus()
                    .recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.ROTATING_INDICES);
            logger.info("All the required index sets have been successfully rotated.");

            // Install processing packs, if requested
            if(!request.getProcessingPackIds().isEmpty()) {
                lookupEntityService.installLookupEntities(
                        bundleContent.readMetadata(),
                        bundleContent.readProcessingContent(),
                        request.getProcessingPackIds()
                );
            }

            // Install content packs associated with requested Spotlight Packs, if requested
            request.getStatus()
                    .recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
            // The status step is recorded as started and completed even when no Spotlight Packs
            // are requested.
            if (!request.getSpotlightPackIds().isEmpty()) {
                installSpotlightPacks(request.getSpotlightPackIds(), targetBundle, bundleContent, request.getUser());
            }
            request.getStatus()
                    .recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step.INSTALL_SPOTLIGHTS);
        } catch (DuplicateEntityException dupe) {
            // Entity installation failed. Mark the requested processing packs as disabled
            // to reflect the current state of the repository.
            this.bundleDao.markPacksAsDisabled(request.getBundleVersion(), request.getProcessingPackIds(), new HashSet<>());
            throw BundleInstallationException.withMessage(dupe.getMessage());
        } catch (SpotlightPackInstallationException e) {
            // This exception is rethrown as is so the generic handler below does not wrap it. Its
            // message already lists every failed pack. Indices, streams and lookup entities
            // installed before this point stay in place.
            throw e;
        } catch (Exception e) {
            //catch all exceptions and wrap in a BundleInstallationException
            throw BundleInstallationException.unhandled(e);
        }
    }

    /**
     * Uninstalls lookup entities for specified processing pack ids
     *
     * This does not allow re-installation of packs because it doesn't remove the processing pack record from the DB.
     */
    public void uninstallLookupTableDbEntities(String bundleVersion, Set<String> processingPackIds) {
        final BundleRecord targetBundle = bundleDao.readOneByVersion(bundleVersion)
                .orElseThrow(() -> BundleInstallationException.bundleNotFound(bundleVersion));

        BundleContent bundleContent = bundleContentResolver.getBundleContent(targetBundle.version());
        lookupEntityService.uninstallLookupEntities(
                bundleContent.readMetadata(),
                bundleContent.readProcessingContent(),
                processingPackIds
        );
    }

    /**
     * Install new lookup entities for new/updated bundle after a new one is enabled
     */
    public void handleNewBundleLookupEntities(BundleRecord oldBundle, BundleRecord newBundle, Set<String> unsupportedPackIds) {
        logger.info("Handling processing pack migration from bundle version {} to {}", oldBundle.version(), newBundle.version());

        // Set of processing pack ids that exist in the new bundle
        final Set<String> newBundlePackIds = newBundle.packs().stream()
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Processing packs associated with the old bundle
        final List<ProcessingPackRecord> oldBundlePacks = oldBundle.packs();

        // Set of core processing pack ids associated with the old bundle
        final Set<String> oldCorePackIds = oldBundlePacks.stream()
                .filter(ProcessingPackRecord::isCore)
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Set of enabled/core processing pack ids that don't appear in the new bundle (removed or renamed)
        final Set<String> removedPackIds = oldBundlePacks.stream()
                .filter(pack -> (pack.enabled() || pack.isCore()) && !newBundlePackIds.contains(pack.packId()))
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Set of enabled/core processing pack ids that exist in both bundles
        final Set<String> sharedPackIds = oldBundlePacks.stream()
                .filter(pack -> (pack.enabled() || pack.isCore()) && newBundlePackIds.contains(pack.packId()))
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Set of pack ids that are core processing packs in the new bundle, but weren't part of the old one
        final Set<String> newCorePackIds = newBundle.packs().stream()
                .filter(newPack -> newPack.isCore() && !oldCorePackIds.contains(newPack.packId()))
                .map(ProcessingPackRecord::packId)
                .collect(Collectors.toSet());

        // Get all of the bundle content for both bundles
        final BundleContent oldBundleContent = bundleContentResolver.getBundleContent(oldBundle.version());
        final BundleContent newBundleContent = bundleContentResolver.getBundleContent(newBundle.version());

        // Packs the new bundle does not support are uninstalled along with the removed ones, using
        // the old bundle's content to locate their entities.
        removedPackIds.addAll(unsupportedPackIds);

        // Uninstall any removed packs
        if (!removedPackIds.isEmpty()) {
            logger.info("Removing {} processing packs that no longer exist or are no longer supported in bundle version {}", removedPackIds.size(), newBundle.version());
            lookupEntityService.uninstallLookupEntities(
                    oldBundleContent.readMetadata(),
                    oldBundleContent.readProcessingContent(),
                    removedPackIds
            );
        }

        // Process renamed tables
        lookupEntityService.handleRenamedAndRemovedTables(oldBundleContent, newBundleContent, sharedPackIds);

        // Update any tables that have been re-mapped in the new bundle
        logger.info("Remapping {} processing packs that were enabled and shared between the old and new bundle", sharedPackIds.size());
        lookupEntityService.remapLookupEntities(newBundleContent, sharedPackIds);

        // Install any new core processing packs
        if (!newCorePackIds.isEmpty()) {
            logger.info("Installing new core processing packs");
            try {
                lookupEntityService.installLookupEntities(
                        newBundleContent.readMetadata(),
                        newBundleContent.readProcessingContent(),
                        newCorePackIds
                );
            } catch (DuplicateEntityException e) {
                // A duplicate entity while adding new core packs aborts enabling the new bundle.
                // The steps above are not undone.
                throw new BundleOperationException("Failed to enable new bundle", e);
            }
        }
    }

    /**
     * Installs content packs associated with the specified Spotlight Pack ids for the active bundle.
     * @param spotlightPackIds Set of Spotlight Pack ids to install.
     */
    public void installContentPacksForSpotlightIds(Set<String> spotlightPackIds, String user) {
        // The active bundle is used, not a version supplied by the caller. If there is none,
        // noActiveBundleFound is thrown.
        final BundleRecord bundle = this.bundleDao.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(bundle.version());
        installSpotlightPacks(spotlightPackIds, bundle, bundleContent, user);
    }

    /**
     * Uninstalls content pack entities for enabled Spotlight Packs
     * that match the specified Spotlight Pack IDs, if present
     * in the current bundle.
     *
     * @param spotlightPackIds Set of Spotlight Pack ids for which to uninstall Content Pack entities.
     */
    public void uninstallContentPacksForSpotlightIds(Set<String> spotlightPackIds) {
        final BundleRecord bundle = this.bundleDao.getActiveBundle()
                .orElseThrow(BundleInstallationException::noActiveBundleFound);

        // Only packs that are enabled in the active bundle are affected. Requested ids not found
        // there are ignored.
        final Set<SpotlightPackRecord> spotlightPackRecords = bundle.spotlightPacks().stream()
                .filter(p -> p.enabled() && spotlightPackIds.contains(p.packId()))
                .collect(Collectors.toSet());
        uninstallContentPacksForSpotlights(spotlightPackRecords);
    }

    /**
     * Uninstalls the specified spotlight packs. This uses the ContentPackInstaller.uninstallAllRevisions() method to
     * <b>uninstall all revisions</b> of the content pack.
     * <p>
     * Spotlight packs without a content pack id are skipped.
     */
    public void uninstallContentPacksForSpotlights(Set<SpotlightPackRecord> spotlightPackRecords) {
        for (SpotlightPackRecord spotlightPackRecord : spotlightPackRecords) {
            // A null content pack id means nothing was recorded as installed, so there is nothing
            // to remove for that pack.
            if (spotlightPackRecord.contentPackId() == null) {
                logger.warn("Spotlight pack [{}] is missing a content pack id. Skipping content pack uninstallation.", spotlightPackRecord.title());
                continue;
            }
            this.contentPackInstaller.uninstallAllRevisions(spotlightPackRecord.contentPackId());
        }
    }

    /**
     * Installs Spotlight Packs for specified Spotlight Pack IDs.
     * <p>
     * In the event of an installation error, orphaned content pack installations will be removed
     * and the associated Spotlight Pack will be marked as "disabled" with an attached
     * error detailing the cause of the installation failure.
     *
     * @throws SpotlightPackInstallationException if any Spotlight Pack content pack fails to install
     */
    private void installSpotlightPacks(Set<String> spotlightPackIds, BundleRecord targetBundle, BundleContent bundleContent, String user) throws SpotlightPackInstallationException {
        logger.info("Installing enabled spotlight content packs");
        // Filter spotlight pack records matching the specified id set
        final Map<String, SpotlightPackRecord> spotlightPackRecords = targetBundle.spotlightPacks().stream()
                .filter(p -> spotlightPackIds.contains(p.packId()))
                .collect(Collectors.toMap(SpotlightPackRecord::packPath, Function.identity()));

        // Get all the content pack files from the bundle content
        final Set<BundleFile> contentPackFiles = bundleContent.readContentPackFiles(spotlightPackRecords.keySet());

        final Map<String, String> installationErrors = new HashMap<>();

        // A failure in one pack does not stop the loop. The remaining packs are still installed,
        // and all errors are reported together afterwards.
        for (final BundleFile file : contentPackFiles) {
            final SpotlightPackRecord updatedPack = spotlightPackRecords.get(file.fileName());
            ContentPackV1 contentPack = null;
            try {
                logger.info("Installing content pack file {}", file.fileName());
                contentPack = contentPackInstaller.contentPackFromStream(new ByteArrayInputStream(file.data()));
                Set<Constraint> unmetConstraints = contentPackInstaller.getUnmetConstraints(contentPack);
                if (!unmetConstraints.isEmpty()) {
                    final String unmetConstraintsStr = String.join(", ", unmetConstraints.stream().map(Object::toString).toList());
                    logger.warn("Spotlight pack {} has unfulfilled constraints: [{}]. Skipping install.", updatedPack.title(), unmetConstraintsStr);
                    installationErrors.put(updatedPack.packId(), StringUtils.f("%s: [%s].", updatedPack.title(), unmetConstraintsStr));
                    continue;
                }
                final ContentPackInstallation installationResult = contentPackInstaller.install(contentPack, "Illuminate spotlight pack enabled", user);
                bundleDao.setContentPackIdForSpotlightPack(targetBundle.version(), updatedPack.packId(), installationResult.contentPackId().id());
            } catch (Exception e) {
                logger.error("Failed to install content pack for spotlight pack {}. {}", updatedPack.packId(), e.getMessage());
                // If the file parsed, every revision of that content pack id is removed. A failed
                // pack therefore leaves no installed content behind.
                if (contentPack != null) {
                    contentPackInstaller.uninstallAllRevisions(contentPack.id().id());
                }
                // The cause's message is preferred when there is one, because the wrapper's
                // message is usually less specific.
                installationErrors.put(updatedPack.packId(), StringUtils.f("%s: [%s]", updatedPack.title(), e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
            }
        }
        // Only packs with an entry in installationErrors are disabled; the others keep their new
        // content pack ids. For example, if packs A and B fail, the message reads "Some Spotlight
        // Packs failed to install. A: [..]. B: [..]".
        if (!installationErrors.isEmpty()) {
            // mark any content pack ids that failed to install as disabled
            bundleDao.markPacksAsDisabled(targetBundle.version(), Collections.emptySet(), installationErrors.keySet());
            throw new SpotlightPackInstallationException(StringUtils.f("Some Spotlight Packs failed to install. %s",
                    String.join(" ", installationErrors.values())));
        }
    }

    @VisibleForTesting
    IndexSetWithMetadata installRequiredIndex(BundleMetadata.Index index,
                                                       BundleContent bundleContent,
                                                       BundleRecord bundleRecord,
                                                       String user) {
        logger.info("Installing index '{}'", index);

        // apply a mapping update to indices matching `index.indexSetPrefix`
        installIndexUpdate(index, bundleContent, bundleRecord);

        // Populate the appropriate index set info, either existing or new
        final IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);

        // Install a stream required by the index
        installStream(index, indexSetWithMetadata.getIndexSet(), user);
        logger.info("The index with id '{}' has been successfully installed", index.id());

        return indexSetWithMetadata;
    }

    /**
     * This may create a missing index set, but it runs no mapping update and no rotation.
     */
    public void updateStreams(String version, Set<String> indexIds, String user) {
        final BundleContent bundleContent = bundleContentResolver.getBundleContent(version);
        bundleContent.readMetadata().findIndices(indexIds).forEach(index -> {
            final IndexSetWithMetadata indexSetWithMetadata = getExistingOrCreateNewIndexSet(index);
            installStream(index, indexSetWithMetadata.getIndexSet(), user);
        });
    }

    // The index update can be executed safely more than once. We ensure that with the `markIndexUpdateAsExecuted` mechanism.
    private void installIndexUpdate(BundleMetadata.Index index,
                                    BundleContent bundleContent,
                                    BundleRecord bundleRecord) {
        final String updateFileName = index.indexUpdateFile();
        // The trailing wildcard targets every index of the set. For example, prefix "abc" becomes
        // "abc*", which matches "abc_0", "abc_1" and so on.
        final String updateFilter = index.indexSetPrefix() + "*"; // apply to all indices matching this prefix
        final SearchVersion esVersion = elasticsearchVersionProvider.get();

        if (updateFileName == null) {
            logger.warn("Skipping index update execution for an index with id '{}'. No file specified.", index.id());
            return;
        }

        if (bundleRecord.indexUpdateAlreadyExecuted(updateFileName)) {
            logger.info("Skipping index update execution for an index with id '{}'. Already executed.", index.id());
            return;
        }

        try {
            logger.info("Executing index updates from file '{}', update filter: '{}'. ES version: {}", updateFileName, updateFilter, esVersion);
            final BundleFile updateFile = bundleContent.readIndexUpdate(esVersion, updateFileName);
            final Map<String, Object> updateFileContent = bundleElasticsearchFileContentReader.read(updateFile.data());
            // apply a mapping update (but only once), but don't use template for this field,
            // because we must alter only mapping of a message field within indices,
            // already matching `index.indexSetPrefix`
            indicesAdapter.updateIndexMapping(updateFilter, "message", updateFileContent);
            // The update is marked only after updateIndexMapping returns. If the call throws, the
            // file stays unmarked and the next installation applies it again.
            bundleDao.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            logger.info("Execution of the index updates have been successful");
        } catch (ElasticsearchException e) {
            // A missing index is not an error here. On a first installation the update runs before
            // the index set exists (see installRequiredIndex), so the missing target is expected.
            if (e instanceof IndexNotFoundException || e.getMessage().contains("index_not_found_exception")) {
                // we must not crash at this point, because the index set does not exist yet
                // Instead, we let this bundle installation to proceed and install the index
                logger.warn("Skipping update for index [{}/{}], because index set does not exist yet. "
                        + "This is normal for a new Illuminate installation, but if you are upgrading, make sure "
                        + "that the requested updates are reflected in the index template file, so that they are picked "
                        + "up during the following index creation. Error message: {}",
                        index.indexSetTitle(), index.indexSetPrefix(), e.getMessage());
                // The update is still marked as executed, so it is never reapplied to indices
                // created later. Those indices only get the change if the index template file
                // already contains it.
                bundleDao.markIndexUpdateAsExecuted(bundleRecord.version(), updateFileName);
            } else {
                throw e;
            }
        }
    }

    // The method is idempotent and can be safely executed multiple times.
    // It uses index set config as a semaphore to tell if an index has been installed already
    private IndexSetWithMetadata getExistingOrCreateNewIndexSet(BundleMetadata.Index index) {
        // Elasticsearch index names must be lowercase. The same lowercased prefix is used both for
        // the lookup and for a new config, so a created set is found again on the next run. For
        // example, "MyPrefix" becomes "myprefix".
        final String indexPrefix = index.indexSetPrefix().toLowerCase(Locale.ROOT);
        logger.info("Setting up an index set. Prefix: {}, title: {}, description: {}", indexPrefix, index.indexSetTitle(), index.indexSetDescription());
        // An existing config yields isNewlyCreated false, and a created one yields true.
        // installBundle relies on this flag to decide whether to rotate.
        return getIndexSetConfig(indexPrefix)
                .map(mongoIndexSetFactory::create)
                .map(is -> new IndexSetWithMetadata(is, false))
                .orElseGet(() -> new IndexSetWithMetadata(createNewIndexSet(index, indexPrefix), true));
    }

    private IndexSet createNewIndexSet(BundleMetadata.Index index, String indexPrefix) {
        logger.info("Creating a new index set. Request: {}", index);
        // The template type, name and isRegular(true) set here are the values getIndexSetConfig
        // matches on later. For example, prefix "abc" gets the template name "abc-template".
        final IndexSetConfig indexSetConfig = indexSetConfigFactory.createDefault()
                .title(index.indexSetTitle())
                .description(index.indexSetDescription())
                .indexPrefix(indexPrefix)
                .indexTemplateType(ILLUMINATE_INDEX_TEMPLATE_TYPE)
                .indexTemplateName(indexPrefix + "-template")
                .isRegular(true)
                .build();
        try {
            // A validation violation is thrown inside the try block, so it is logged and rewrapped
            // by the catch below, like any other failure.
            indexSetValidator.validate(indexSetConfig).ifPresent((violation) -> {
                throw new RuntimeException("Invalid index set config! Cause: " + violation.message());
            });
            // The config is saved before setUp. If setUp fails, the saved config stays behind and
            // the next run finds it and treats it as an existing index set.
            final IndexSetConfig savedIndexSet = indexSetService.save(indexSetConfig);
            final IndexSet newIndexSet = mongoIndexSetFactory.create(savedIndexSet);
            newIndexSet.setUp();
            logger.info("Successfully created the index set: {}", newIndexSet);
            return newIndexSet;
        } catch (Exception e) {
            final String message = StringUtils.f("Couldn't create an index-set - <%s/%s>",
                    index.indexSetTitle(), index.indexSetPrefix());
            logger.error(message, e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    // The method is idempotent and can be safely executed multiple times.
    // If a stream already exists, it will be updated.
    private void installStream(BundleMetadata.Index index, IndexSet indexSet, String user) {
        final List<Stream> existingStreams = streamService.loadAllWithIndexSet(indexSet.getConfig().id());
        String existingStreamId = null;
        // Only the first stream attached to the index set is updated. Any further streams on that
        // set are left as they are.
        if (!existingStreams.isEmpty()) {
            // we expect only one stream to be connected to this index set
            existingStreamId = existingStreams.get(0).getId();
        }
        createUpdateStream(index, indexSet, user, existingStreamId);
    }

    private void createUpdateStream(BundleMetadata.Index index, IndexSet indexSet, String user, String id) {
        logger.info("Creating a new stream. Request: {}, index set config id: {}", index, indexSet.getConfig().id());
        try {
            ImmutableMap.Builder<String, Object> fieldsBuilder = ImmutableMap.<String, Object>builder()
                    .put("title", index.streamTitle())
                    .put("description", index.streamDescription())
                    .put("disabled", false)
                    .put("created_at", DateTime.now(DateTimeZone.UTC))
                    .put("creator_user_id", user)
                    .put("matching_type", Stream.MatchingType.DEFAULT.name())
                    .put("remove_matches_from_default_stream", true)
                    .put("index_set_id", Objects.requireNonNull(indexSet.getConfig().id(), "index set ID cannot be null"))
                    .put("is_default_stream", false);

            if (index.streamCategories() != null) {
                fieldsBuilder.put("categories", index.streamCategories());
            }

            // Generate a new Mongo ID when creating a new stream, or use the existing ID if updating
            final ObjectId streamId = id == null ? new ObjectId() : new ObjectId(id);

            final Stream stream = new StreamImpl(
                    streamId,
                    fieldsBuilder.build(),
                    Collections.emptyList(),
                    Collections.emptySet(),
                    indexSet
            );
            streamService.save(stream);
            logger.info("Successfully created the stream: <{}/{}>", stream.getId(), stream.getTitle());
        } catch (Exception e) {
            final String message = StringUtils.f("Couldn't create a stream <%s/%s>!",
                    index.streamTitle(), index.streamDescription());
            logger.error(message, e);
            throw new RuntimeException(message, e);
        }
    }

    private Optional<IndexSetConfig> getIndexSetConfig(String indexPrefix) {
        // Use query to check for ILLUMINATE_INDEX_TEMPLATE_TYPE in the index template type
        DBQuery.Query query = DBQuery.and(
                DBQuery.or(DBQuery.is("index_template_type", Optional.of(ILLUMINATE_INDEX_TEMPLATE_TYPE)),
                        DBQuery.is("index_template_type", Optional.empty())),
                DBQuery.is("index_prefix", indexPrefix),
                DBQuery.or(DBQuery.is("regular", Optional.of(true)),
                        DBQuery.is("regular", Optional.empty())));

        final Optional<IndexSetConfig> indexSetConfig = indexSetService.findOne(query);
        if (indexSetConfig.isPresent()) {
            // check if index_template_type is not set and if so, set it to "illuminate_content" for backwards compatibility
            // with index set configs created without the index_template_type.
            boolean templateTypeNotSet = indexSetConfig.get().indexTemplateType().isEmpty();

            // A config without a template type is saved with the type and isRegular(true). After
            // that, later lookups match it through the explicit branches of the query.
            if (templateTypeNotSet) {
                logger.info("Previous Illuminate index template found [{}/{}]. Setting new [{}] type.",
                        indexSetConfig.get().title(), indexSetConfig.get().indexPrefix(), ILLUMINATE_INDEX_TEMPLATE_TYPE);
                final IndexSetConfig updatedIndexSetConfig = indexSetConfig.get().toBuilder().indexTemplateType(ILLUMINATE_INDEX_TEMPLATE_TYPE)
                        .isRegular(true)
                        .build();
                return Optional.of(indexSetService.save(updatedIndexSetConfig));
            }
        }
        return indexSetConfig;
    }


    public static class InstallationRequest {
        private final String bundleVersion;
        private final Set<String> processingPackIds;
        private final Set<String> spotlightPackIds;
        private final InstallTask.InstallStatus status;
        private final String user;

        public InstallationRequest(String bundleVersion,
                                   Set<String> processingPackIds,
                                   Set<String> spotlightPackIds,
                                   InstallTask.InstallStatus status,
                                   String user) {
            this.bundleVersion = bundleVersion;
            this.processingPackIds = processingPackIds;
            this.spotlightPackIds = spotlightPackIds;
            this.status = status;
            this.user = user;
        }

        public String getBundleVersion() {
            return bundleVersion;
        }

        public Set<String> getProcessingPackIds() {
            return processingPackIds;
        }

        public Set<String> getSpotlightPackIds() {
            return spotlightPackIds;
        }

        public InstallTask.InstallStatus getStatus() {
            return status;
        }

        public String getUser() {
            return user;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("bundleVersion", bundleVersion)
                    .add("processingPackIds", processingPackIds)
                    .add("spotlightPackIds", spotlightPackIds)
                    .add("user", user)
                    .toString();
        }
    }

    /**
     * Pairs an index set with whether this run created it. installBundle uses the flag to decide
     * which sets to rotate.
     */
    private static class IndexSetWithMetadata {
        private final IndexSet indexSet;
        private final boolean isNewlyCreated;

        public IndexSetWithMetadata(IndexSet indexSet, boolean isNewlyCreated) {
            this.indexSet = indexSet;
            this.isNewlyCreated = isNewlyCreated;
        }

        public IndexSet getIndexSet() {
            return indexSet;
        }

        public boolean isNewlyCreated() {
            return isNewlyCreated;
        }
    }
}
