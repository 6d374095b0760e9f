/*
 * Verifies that the reporting renderer can run on this host, both before each render and as a
 * startup preflight check. Missing or non-executable required binaries are collected into one
 * exception. Font problems, found by piping fc-list into grep for DejaVu fonts, are only logged as
 * warnings. runCheck() adapts the same check to the preflight interface by wrapping its exception.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheckException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the preconditions for reporting: the required fonts and the existence and executability
 * of the required binaries.
 */
public class ReportingPreconditionsChecker implements PreflightCheck {
    private static final Logger LOG = LoggerFactory.getLogger(ReportingPreconditionsChecker.class);
    private final ReportingPaths reportingPaths;

    @Inject
    public ReportingPreconditionsChecker(ReportingPaths reportingPaths) {
        this.reportingPaths = reportingPaths;
    }

    private void checkForBinaries() throws ReportingPreconditionsErrorException {
        LOG.debug("Checking for necessary reporting binaries.");
        final List<File> binaries = reportingPaths.requiredBinaries();

        // Existence is tested before executability, so a missing file yields only the
        // does-not-exist message. Files that pass map to null and are filtered out.
        final List<String> errors = binaries.stream().map(file -> {
            if (!file.exists()) {
                return "Needed executable " + file + " does not exist.";
            }

            if (!file.canExecute()) {
                return "Needed executable " + file + " is not executable.";
            }

            return null;
        }).filter(Objects::nonNull).toList();

        // All problems are reported together in one exception, and an empty binary list passes.
        if (!errors.isEmpty()) {
            throw new ReportingPreconditionsErrorException(errors);
        }
    }

    /**
     * Shared prefix for the debug line and every font warning.
     */
    final String CHECK_MESSAGE = "Checking for fontconfig and fonts necessary for reporting";

    private void logWarning(String warning) {
        LOG.warn(CHECK_MESSAGE + " failed: " + warning);
    }

    private void checkForFonts() throws ReportingPreconditionsErrorException {
        LOG.debug(CHECK_MESSAGE);
        try {
            final List<ProcessBuilder> builders = Arrays.asList(
                    new ProcessBuilder("fc-list").redirectErrorStream(true),
                    new ProcessBuilder("grep", "dejavu").redirectErrorStream(true)
            );
            // Runs the equivalent of fc-list | grep dejavu, with each stage's stderr merged into
            // its output, so fc-list errors also reach grep.
            final List<Process> processes = ProcessBuilder.startPipeline(builders);
            final Process process = processes.get(processes.size() - 1);
            final BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()));
            // The exit code read is grep's: 0 when some line matched, 1 when none did, anything
            // else an error.
            final int exitCode = process.waitFor();

            if (exitCode == 0) {
                // the command succeeded and some "dejavu" fonts are available
                // but let's check specific lines
                final List<String> fonts = output.lines().toList();

                // Matching is case-insensitive on whole font lines, so a line with a DejaVuSans
                // file path counts as a Sans match.
                if (fonts.stream().noneMatch(f -> f.toLowerCase(Locale.ROOT).contains("dejavusans"))) {
                    logWarning("you probably miss the Sans fonts.");
                }

                if (fonts.stream().noneMatch(f -> f.toLowerCase(Locale.ROOT).contains("dejavuserif"))) {
                    logWarning("you probably miss the Serif fonts.");
                }

                // Fewer than ten matching lines is taken as a missing package. For example, six
                // lines containing both dejavusans and dejavuserif still produce this one warning.
                if (fonts.size() < 10) {
                    logWarning("you probably miss one necessary font package. Please consult the docs.");
                }
            } else if (exitCode == 1) {
                // no "dejavu" fonts found
                logWarning("you probably miss the font packages. Please consult the docs.");
            } else {
                // unexpected exit
                logWarning("exit code of the process was: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            // Restores the interrupt flag that the interruption cleared, so callers up the stack
            // can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // When fc-list itself cannot be started, the IOException message names the missing
            // file, which is read as fontconfig not being installed.
            if (e.getMessage() != null && e.getMessage().contains("No such file or directory")) {
                // then probably the fontconfig package is missing and fc-list binary isn't available
                logWarning("fontconfig package is probably missing");
            } else {
                LOG.warn("Could not run check for fonts required for reporting: " + e.getMessage(), e);
            }
        }
    }


    /**
     * Font checks run first and never throw, so only binary problems can fail the check.
     */
    public void check() throws ReportingPreconditionsErrorException {
        // checkForFonts only logs warnings
        checkForFonts();

        checkForBinaries();
    }

    @Override
    public void runCheck() throws PreflightCheckException {
        try {
            this.check();
        } catch (ReportingPreconditionsErrorException rex) {
            throw new PreflightCheckException(rex);
        }
    }
}
