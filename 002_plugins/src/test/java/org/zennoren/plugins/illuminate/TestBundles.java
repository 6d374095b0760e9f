/*
 * Builds in-memory zip archives for tests, with one entry per map key holding its value as UTF-8
 * text.
 */
package org.zennoren.plugins.illuminate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Bundle zip files made for a test run: file path to text.
 */
final class TestBundles {
    private TestBundles() {
    }

    static byte[] zip(Map<String, String> files) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes the archive's closing directory, so the bytes are taken
        // only after the try block; an IOException is rethrown unchecked.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
