/*
 * Storage contract for bundle records: bundles are read by bundle id or by version, listed with
 * all their versions, saved, deleted and counted. One bundle can be marked active. Pack state is
 * changed per version through separate processing and spotlight pack id sets. Each record can also
 * be linked to the content pack created for a spotlight pack and keep a log of index updates
 * already executed.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.github.zafarkhaja.semver.Version;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Stored Illuminate bundles and the state of their packs.
 */
public interface BundleDao {
    Optional<BundleRecord> readOne(String bundleId);

    BundleRecord save(BundleRecord bundleRecord);

    int delete(String id);

    List<BundleRecord> readAll();

    /**
     * Versions come back as semver Version objects rather than the stored strings.
     */
    List<Version> readAllVersions();

    Optional<BundleRecord> readOneByVersion(String version);

    Optional<BundleRecord> getActiveBundle();

    boolean hasActiveBundle();

    void disableActiveBundle();

    void enableBundle(String version);

    /**
     * Both pack id sets are scoped to a single bundle version; a pack with the same id in another
     * version is a separate entry.
     */
    void markPacksAsEnabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void markPacksAsDisabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds);

    void setContentPackIdForSpotlightPack(String version, String spotlightPackId, String contentPackId);

    void markIndexUpdateAsExecuted(String bundleVersion, String indexUpdateId);

    long countBundlesByVersion(String version);

    long countTotalBundles();
}
