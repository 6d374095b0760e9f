/*
 * Checks the periodic reporter: a rolling file appender is attached at a path built from a
 * directory and a query id, configure starts the report callback on the scheduled executor, and
 * stop halts it. The test waits for two reports, confirms that no more arrive after stop, and
 * reads the first report back from the file.
 */
package com.dravator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportLoggerTest {
    @Test
    void reportsAtItsIntervalIntoItsFileUntilStopped(@TempDir final Path dir) throws Exception {
        final ScheduledExecutorService executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        final AtomicInteger reports = new AtomicInteger();
        final CountDownLatch two = new CountDownLatch(2);
        // Each report logs a numbered line and counts the latch down, so the await below returns
        // after the second report.
        final ReportLogger reporter = new ReportLogger(executor, log -> {
            log.info("report {}", reports.incrementAndGet());
            two.countDown();
        });
        final String file = reporter.getMetricsFilePath(dir.toString(), "q1");
        reporter.addRollingFileAppender(RollingFileAppender.newBuilder().setName("report").withFileName(file)
                .withFilePattern(reporter.getMetricsFilePattern(dir.toString(), "q1"))
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy("1MB"))
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build());
        ((Logger) LogManager.getLogger(ReportLogger.class)).setLevel(Level.INFO);
        // The attached appender's file is the one named by getMetricsFilePath.
        assertEquals(List.of(file), reporter.getAppenderFileNames().collect(Collectors.toList()));

        // configure(1) starts reporting; the two reports must arrive within five seconds.
        reporter.configure(1);
        assertTrue(two.await(5, TimeUnit.SECONDS));
        reporter.stop();
        assertFalse(reporter.isRunning());
        final int count = reports.get();
        // Waits past a report interval after stop; the count must not grow, proving that no
        // scheduled run is left.
        Thread.sleep(1200);
        assertEquals(count, reports.get());
        reporter.removeAllFileAppenders();
        executor.shutdown();
        // The layout pattern %m%n writes only the message, so the first line is exactly "report
        // 1".
        assertEquals("report 1", Files.readAllLines(Paths.get(file)).get(0));
    }
}
