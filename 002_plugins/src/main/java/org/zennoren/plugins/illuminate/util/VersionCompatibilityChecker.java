package org.zennoren.plugins.illuminate.util;

import com.github.zafarkhaja.semver.Version;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Checks a pack's version requirements (semantic version expressions such as ">=6.1.0") against a
 * server version.
 */
public final class VersionCompatibilityChecker {
    private VersionCompatibilityChecker() {
    }

    /**
     * True when there are no requirements or the version satisfies every one; an expression that
     * cannot be parsed counts as not satisfied.
     */
    public static boolean isCompatibleVersionStrings(@Nullable Collection<String> versionRequirements, Version version) {
        if (versionRequirements == null) {
            return true;
        }
        for (String requirement : versionRequirements) {
            try {
                if (!version.satisfies(requirement)) {
                    return false;
                }
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }
}
