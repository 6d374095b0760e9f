package org.zennoren.plugins.illuminate.bundle.content;

import com.google.auto.value.AutoValue;

/**
 * One file of a bundle: its path inside the bundle and its bytes.
 */
@AutoValue
public abstract class BundleFile {
    public abstract String fileName();

    @SuppressWarnings("mutable")
    public abstract byte[] data();

    public static BundleFile create(String fileName, byte[] data) {
        return new AutoValue_BundleFile(fileName, data);
    }
}
