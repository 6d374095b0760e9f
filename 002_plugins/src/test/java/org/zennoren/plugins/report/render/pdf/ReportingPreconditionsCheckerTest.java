/*
 * Tests that a host started through HostStart registers ReportingPreconditionsChecker among its
 * preflight checks, and that the start itself fails when the configured browser binaries cannot be
 * used. Each test writes the binaries into a JUnit temporary directory with chosen POSIX
 * permissions. It then points the Chromium and chromedriver settings at them through binaries and
 * starts the host with only those settings.
 */
package org.zennoren.plugins.report.render.pdf;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.Set;

import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheckException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportingPreconditionsCheckerTest {

    /**
     * Builds settings holding only the two binary paths, as their toString text, which is the same
     * text the failure message is compared against.
     */
    private static Properties binaries(Path chromium, Path chromedriver) {
        final Properties settings = new Properties();
        settings.setProperty(ReportPluginConfiguration.CHROMIUM_PATH, chromium.toString());
        settings.setProperty(ReportPluginConfiguration.CHROMEDRIVER_PATH, chromedriver.toString());
        return settings;
    }

    /**
     * Creates an empty file with the given permission string: "rwxr-xr-x" gives an executable
     * file, "rw-r--r--" a non-executable one. The attribute needs a POSIX file system, and
     * createFile throws if the name already exists in the directory.
     */
    private static Path file(Path dir, String name, String permissions) throws IOException {
        return Files.createFile(dir.resolve(name), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(permissions)));
    }

    @Test
    void hostStartRunsRegisteredCheckThatPassesWithExecutableBinaries(@TempDir Path dir) throws Exception {
        try (HostStart host = HostStart.start(binaries(file(dir, "chromium", "rwxr-xr-x"), file(dir, "chromedriver", "rwxr-xr-x")))) {
            // The checks are read as the injected Set<PreflightCheck>; the anonymous TypeLiteral
            // keeps the generic element type that a plain class key would lose.
            final Set<PreflightCheck> checks = host.injector().getInstance(Key.get(new TypeLiteral<Set<PreflightCheck>>() {}));

            assertTrue(checks.stream().anyMatch(ReportingPreconditionsChecker.class::isInstance));
        }
    }

    @Test
    void hostStartFailsNamingEachMissingOrNotExecutableBinary(@TempDir Path dir) throws Exception {
        // Chromium exists but has no execute bit, while chromedriver is only resolved and never
        // created, so one start covers both kinds of failure.
        final Path chromium = file(dir, "chromium", "rw-r--r--");
        final Path chromedriver = dir.resolve("chromedriver");

        final PreflightCheckException e = assertThrows(PreflightCheckException.class, () -> HostStart.start(binaries(chromium, chromedriver)));

        // The message holds one sentence per failing binary, chromium first and chromedriver
        // second, separated by a single space.
        assertEquals("Needed executable " + chromium + " is not executable. Needed executable " + chromedriver + " does not exist.", e.getMessage());
    }
}
