/*
 * Runs its checks in a fixed order and throws a BundleOperationException at the first failure, so
 * a bundle with several problems reports only the first. Reading metadata.json and processing.json
 * already throws if either file is missing or unparsable. The method returns normally only when
 * every check passes.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.graylog2.lookup.dto.LookupTableDto;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Checks that a bundle can be installed: readable metadata with an id and a valid version, every
 * lookup table and index a pack names present with its cache and adapter, and every spotlight
 * pack's content pack file present.
 */
public class BundleContentValidator {
    public void validate(BundleContent content) throws BundleOperationException {
        final BundleMetadata metadata = content.readMetadata();
        // The null check on bundle() comes first so that id() and version() are never called on
        // null. A null result from IlluminateVersionParser counts as an invalid version.
        if (metadata.bundle() == null || isBlank(metadata.bundle().id()) || IlluminateVersionParser.parse(metadata.bundle().version()) == null) {
            throw new BundleOperationException("The bundle metadata needs a bundle id and a valid version.");
        }

        final BundleProcessingContent processing = content.readProcessingContent();
        // The ids are collected into sets, so each reference check is a hash lookup and duplicate
        // ids collapse.
        final Set<String> tableIds = processing.lookupTables().stream().map(LookupTableDto::id).collect(Collectors.toSet());
        final Set<String> indexIds = metadata.indices().stream().map(BundleMetadata.Index::id).collect(Collectors.toSet());
        for (BundleMetadata.Pack pack : metadata.packs()) {
            for (String table : pack.lookupTables()) {
                if (!tableIds.contains(table)) {
                    throw new BundleOperationException(f("Pack [%s] names the unknown lookup table [%s].", pack.id(), table));
                }
            }
            // A null requiredIndices skips this check. An empty set passes, because containsAll of
            // nothing is true.
            if (pack.requiredIndices() != null && !indexIds.containsAll(pack.requiredIndices())) {
                throw new BundleOperationException(f("Pack [%s] requires an unknown index.", pack.id()));
            }
        }
        for (LookupTableDto table : processing.lookupTables()) {
            // This covers every table in processing.json, including tables that no pack names. Ids
            // are matched against the processing file's own caches and adapters.
            if (processing.findCache(table.cacheId()).isEmpty() || processing.findDataAdapter(table.dataAdapterId()).isEmpty()) {
                throw new BundleOperationException(f("Lookup table [%s] lacks its cache or data adapter.", table.id()));
            }
        }
        // Only the presence of each spotlight pack's file is checked here, not its content.
        if (metadata.spotlightPacks() != null) {
            for (BundleMetadata.SpotlightPack pack : metadata.spotlightPacks()) {
                if (!content.hasFile(pack.path())) {
                    throw new BundleOperationException(f("Spotlight pack [%s] has no file [%s] in the bundle.", pack.id(), pack.path()));
                }
            }
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
