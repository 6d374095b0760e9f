/*
 * Unzips the bundle bytes once, in the constructor, into an in-memory map from entry path to file
 * bytes. It then serves files by exact path and parses the metadata and processing JSON with the
 * injected ObjectMapper. Every read goes through readFile, so a missing path throws a
 * BundleOperationException that names the path. JSON parse failures are wrapped the same way, and
 * callers see only one exception type.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.graylog2.storage.SearchVersion;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * The content of a bundle zip file. The zip holds {@value METADATA_FILE}, {@value PROCESSING_FILE},
 * the content pack files of the spotlight packs (at the paths the metadata names), and index
 * update files under {@value INDEX_UPDATES_DIR}, one folder per search engine distribution.
 */
public class BundleContent {
    public static final String METADATA_FILE = "metadata.json";
    public static final String PROCESSING_FILE = "processing.json";
    public static final String INDEX_UPDATES_DIR = "index_updates/";

    private final Map<String, byte[]> files;
    private final ObjectMapper objectMapper;

    public BundleContent(byte[] bundleZip, ObjectMapper objectMapper) {
        // Because the whole zip is read here, bad input fails when the object is created rather
        // than at the first read.
        this.files = unzip(bundleZip);
        this.objectMapper = objectMapper;
    }

    private static Map<String, byte[]> unzip(byte[] bundleZip) {
        final Map<String, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundleZip))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // readAllBytes reads only up to the end of the current entry. A later entry
                    // with the same name replaces the earlier one in the map.
                    files.put(entry.getName(), zip.readAllBytes());
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new BundleOperationException("The bundle is not a readable zip file.", e);
        }
        // Bytes that are not a zip usually yield no entries rather than an exception, so an empty
        // map is the check both for non-zip input and for zips holding only directories.
        if (files.isEmpty()) {
            throw new BundleOperationException("The bundle is not a zip file or holds no files.");
        }
        return files;
    }

    public boolean hasFile(String fileName) {
        return files.containsKey(fileName);
    }

    public BundleMetadata readMetadata() {
        return readJson(METADATA_FILE, BundleMetadata.class);
    }

    public BundleProcessingContent readProcessingContent() {
        return readJson(PROCESSING_FILE, BundleProcessingContent.class);
    }

    /**
     * The index update file for the given search engine, e.g. "index_updates/opensearch/x.json".
     */
    public BundleFile readIndexUpdate(SearchVersion searchVersion, String fileName) {
        // Locale.ROOT keeps the lowercased distribution folder name independent of the server's
        // default locale.
        return readFile(INDEX_UPDATES_DIR + searchVersion.distribution().name().toLowerCase(Locale.ROOT) + "/" + fileName);
    }

    public Set<BundleFile> readContentPackFiles(Set<String> paths) {
        // Each path is resolved in turn, and the first missing path throws. Equal BundleFile
        // values collapse in the set.
        return paths.stream().map(this::readFile).collect(Collectors.toSet());
    }

    private BundleFile readFile(String fileName) {
        final byte[] data = files.get(fileName);
        // Stored values are never null, so null here means only that there is no entry with
        // exactly this path.
        if (data == null) {
            throw new BundleOperationException(f("The bundle has no file [%s].", fileName));
        }
        return BundleFile.create(fileName, data);
    }

    private <T> T readJson(String fileName, Class<T> type) {
        try {
            // A missing file surfaces as a BundleOperationException from readFile and is not
            // caught here. Only Jackson's IOException is wrapped.
            return objectMapper.readValue(readFile(fileName).data(), type);
        } catch (IOException e) {
            throw new BundleOperationException(f("The bundle file [%s] cannot be read: %s", fileName, e.getMessage()), e);
        }
    }
}
