/*
 * Loads the bundle record for a version, then streams its stored file into an in-memory buffer,
 * then unzips the buffer into a BundleContent through the factory. The whole file is buffered
 * before parsing starts. An unknown version throws the installation exception for a missing
 * bundle, not BundleNotFoundException.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import jakarta.inject.Inject;

import java.io.ByteArrayOutputStream;

import org.zennoren.plugins.files.impl.GridFSFileService;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;

/**
 * Reads the content of a stored bundle from its stored file.
 */
public class BundleContentResolver {
    private final BundleDao bundleDao;
    private final GridFSFileService fileService;
    private final ProductionBundleContentFactory contentFactory;

    @Inject
    public BundleContentResolver(BundleDao bundleDao, GridFSFileService fileService, ProductionBundleContentFactory contentFactory) {
        this.bundleDao = bundleDao;
        this.fileService = fileService;
        this.contentFactory = contentFactory;
    }

    public BundleContent getBundleContent(String version) {
        final BundleRecord bundle = bundleDao.readOneByVersion(version)
                .orElseThrow(() -> BundleInstallationException.bundleNotFound(version));
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        // The file is written fully into the buffer. toByteArray then hands a copy of it to the
        // factory for unzipping.
        fileService.loadFileStream(bundle.fileId(), data);
        return contentFactory.create(data.toByteArray());
    }
}
