/*
 * Runs a caller-supplied callback on a fixed log4j logger at a fixed rate on a given scheduled
 * executor, and manages that logger's appenders. Both configure and stop go through one
 * synchronized method that cancels the current task before scheduling a new one, so at most one
 * reporting task is live; isRunning reads the volatile task field. Helpers build metrics file
 * paths and rollover patterns and generate random alphanumeric strings.
 */
package com.dravator.util;

import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.text.RandomStringGenerator;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;

/**
 * Helper class for logging reports to the report logger.
 */
public final class ReportLogger
{
	private static final Logger REPORT_LOGGER = LogManager.getLogger(ReportLogger.class);
	private final ScheduledExecutorService executorService;
	private final Consumer<Logger> onReport;
	private volatile ScheduledFuture<?> currentTask;
	/**
	 * The range '0' to 'z' also covers punctuation such as ':' or '[', which the letter-or-digit
	 * filter drops, so output is drawn from 0-9, A-Z and a-z only.
	 */
	private final RandomStringGenerator generator =
	        new RandomStringGenerator.Builder().withinRange('0', 'z').filteredBy(Character::isLetterOrDigit).build();

	public ReportLogger(final ScheduledExecutorService executorService, final Consumer<Logger> onReport)
	{
		this.executorService = executorService;
		this.onReport = onReport;
	}

	public Stream<String> getAppenderFileNames()
	{
		// The cast requires the log4j core implementation behind LogManager; any other backend
		// throws ClassCastException here.
		org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) REPORT_LOGGER;
		return coreLogger.getAppenders().values().stream().map(appender ->
		{
			if (appender instanceof RollingFileAppender)
			{
				RollingFileAppender rfa = (RollingFileAppender) appender;
				return rfa.getFileName();
			}
			else if (appender instanceof FileAppender)
			{
				FileAppender fa = (FileAppender) appender;
				return fa.getFileName();
			}
			else if (appender instanceof RandomAccessFileAppender)
			{
				RandomAccessFileAppender rafa = (RandomAccessFileAppender) appender;
				return rafa.getFileName();
			}
			else if (appender instanceof RollingRandomAccessFileAppender)
			{
				RollingRandomAccessFileAppender rrafa = (RollingRandomAccessFileAppender) appender;
				return rrafa.getFileName();
			}
			else
			{
				// Appenders of none of the four file types yield this placeholder instead of a
				// path.
				return "custom appender: please refer to log4j configuration";
			}
		});
	}

	public void configure(final int intervalInSeconds)
	{
		// Zero or negative is rejected because configureInternal treats any value below 1 as a
		// stop request.
		Preconditions.checkArgument(intervalInSeconds > 0);
		this.configureInternal(intervalInSeconds);
	}

	public void stop()
	{
		this.configureInternal(0);
	}

	public boolean isRunning()
	{
		return this.currentTask != null;
	}

	public void removeAllFileAppenders()
	{
		org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) REPORT_LOGGER;
		// Removes every appender attached to this logger, whatever its type.
		coreLogger.getAppenders().values().forEach(coreLogger::removeAppender);
	}

	public void addRollingFileAppender(RollingFileAppender rfa)
	{
		org.apache.logging.log4j.core.Logger coreLogger = (org.apache.logging.log4j.core.Logger) REPORT_LOGGER;
		// Started before attaching so it can accept events as soon as the logger routes to it.
		rfa.start();
		coreLogger.addAppender(rfa);
	}

	public void validateDirectoryAndFilename(String directory, String filename)
	{
		if (directory == null || directory.isEmpty())
		{
			throw new IllegalArgumentException("METRICS directory name must be non-null and have length greater than zero");
		}
		if (filename == null || filename.isEmpty())
		{
			throw new IllegalArgumentException("METRICS filename must be non-null and have length greater than zero");
		}
	}

	public String getMetricsFilePath(String directory, String filename)
	{
		validateDirectoryAndFilename(directory, filename);
		// For directory "logs" and filename "metrics" this gives "logs/metrics.log".
		return String.format("%s/%s.log", directory, filename);
	}

	public String getMetricsFilePattern(String directory, String filename)
	{
		validateDirectoryAndFilename(directory, filename);
		// Same inputs give "logs/metrics/%d{yyyy-MM-dd}-%i.log.gz", a log4j rollover pattern with
		// a date and a per-day index.
		return directory + "/" + filename + "/%d{yyyy-MM-dd}-%i.log.gz";
	}

	public String generateRandomString()
	{
		return this.generator.generate(10);
	}

	private synchronized void configureInternal(final int intervalInSeconds)
	{
		if (this.currentTask != null)
		{
			// cancel(false) lets a report already running finish instead of interrupting it.
			this.currentTask.cancel(false);
			this.currentTask = null;
		}
		if (intervalInSeconds < 1)
		{
			return;
		}
		// Initial delay 0 runs the first report at once, then every intervalInSeconds.
		this.currentTask =
		        this.executorService.scheduleAtFixedRate(this::report, 0, intervalInSeconds, TimeUnit.SECONDS);
	}

	private void report()
	{
		this.onReport.accept(REPORT_LOGGER);
	}
}
