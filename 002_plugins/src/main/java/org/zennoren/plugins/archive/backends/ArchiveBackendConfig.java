/*
 * Immutable AutoValue record of one archive backend, read from and written to MongoDB through
 * Jackson. The id, title and output path map to the JSON fields "id", "title" and "output_path",
 * and the JSON creator is create.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An archive backend as stored in MongoDB: a file-system directory that holds one sub-directory
 * per archive, named by the archive id.
 */
@JsonAutoDetect
@AutoValue
public abstract class ArchiveBackendConfig {
    private static final String FIELD_ID = "id";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_OUTPUT_PATH = "output_path";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    /**
     * The file-system backend resolves each archive id against this path.
     */
    @JsonProperty(FIELD_OUTPUT_PATH)
    public abstract String outputPath();

    @JsonCreator
    public static ArchiveBackendConfig create(@Id @ObjectId @JsonProperty(FIELD_ID) @Nullable String id,
                                              @JsonProperty(FIELD_TITLE) String title,
                                              @JsonProperty(FIELD_OUTPUT_PATH) String outputPath) {
        // AutoValue's generated constructor rejects a null title or output path; only id may be
        // null.
        return new AutoValue_ArchiveBackendConfig(id, title, outputPath);
    }
}
