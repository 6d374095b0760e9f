package org.zennoren.plugins.files;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stored files, each with a name, a content type and metadata, found by the id given on save.
 */
public interface FileService {
    String save(InputStream data, String fileName, String contentType, Map<String, Object> metadata);

    /**
     * Sets the given metadata entries of a stored file, keeping the others.
     */
    void setAdditionalMetadata(String id, Map<String, Object> metadata);

    void loadFileStream(String id, OutputStream out);

    void delete(String id) throws FileOperationException;
}
