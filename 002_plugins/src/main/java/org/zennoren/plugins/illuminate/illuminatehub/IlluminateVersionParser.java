package org.zennoren.plugins.illuminate.illuminatehub;

import com.github.zafarkhaja.semver.Version;

import javax.annotation.Nullable;

/**
 * Parses Illuminate bundle versions. Short forms such as "1.2" are accepted.
 */
public final class IlluminateVersionParser {
    private IlluminateVersionParser() {
    }

    /**
     * Returns null for a null or unparseable version.
     */
    @Nullable
    public static Version parse(@Nullable String version) {
        if (version == null) {
            return null;
        }
        return Version.tryParse(version.trim(), false).orElse(null);
    }
}
