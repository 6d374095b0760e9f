/*
 * Implements the file service on one GridFS bucket. Saving uploads the stream with the caller's
 * metadata plus the content type and returns the new ObjectId as hex, which the other methods take
 * back as the file id. Metadata changes go straight to the bucket's files collection, while reads
 * and deletes go through the bucket.
 */
package org.zennoren.plugins.files.impl;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.zennoren.plugins.files.FileOperationException;
import org.zennoren.plugins.files.FileService;
import org.graylog2.database.MongoConnection;

/**
 * Files stored in MongoDB with GridFS, in the bucket {@value BUCKET_NAME}. The content type is
 * kept in the file's metadata.
 */
public class GridFSFileService implements FileService {
    public static final String BUCKET_NAME = "plugin_files";
    private static final String FIELD_CONTENT_TYPE = "content_type";

    private final GridFSBucket bucket;
    private final MongoCollection<Document> filesCollection;

    @Inject
    public GridFSFileService(MongoConnection mongoConnection) {
        this.bucket = GridFSBuckets.create(mongoConnection.getMongoDatabase(), BUCKET_NAME);
        // GridFS keeps file documents in the bucket name plus ".files"; this handle is used only
        // for metadata updates.
        this.filesCollection = mongoConnection.getMongoDatabase().getCollection(BUCKET_NAME + ".files");
    }

    @Override
    public String save(InputStream data, String fileName, String contentType, Map<String, Object> metadata) {
        // The content type is appended after the caller's entries, so it overrides a content_type
        // key the caller supplied.
        final Document fileMetadata = new Document(metadata).append(FIELD_CONTENT_TYPE, contentType);
        return bucket.uploadFromStream(fileName, data, new GridFSUploadOptions().metadata(fileMetadata)).toHexString();
    }

    @Override
    public void setAdditionalMetadata(String id, Map<String, Object> metadata) {
        // Each key becomes a $set on "metadata." plus the key, leaving other metadata untouched;
        // an id that is not valid ObjectId hex throws IllegalArgumentException.
        filesCollection.updateOne(Filters.eq("_id", new ObjectId(id)), Updates.combine(metadata.entrySet().stream()
                .map(entry -> Updates.set("metadata." + entry.getKey(), entry.getValue()))
                .toList()));
    }

    @Override
    public void loadFileStream(String id, OutputStream out) {
        // An id that is not valid ObjectId hex throws before anything is downloaded.
        bucket.downloadToStream(new ObjectId(id), out);
    }

    @Override
    public void delete(String id) throws FileOperationException {
        try {
            bucket.delete(new ObjectId(id));
        } catch (MongoException | IllegalArgumentException e) {
            throw new FileOperationException("Cannot delete file " + id, e);
        }
    }
}
