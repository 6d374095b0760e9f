package org.zennoren.plugins.report.render.pdf;

/**
 * The browser driver could not be started; carries the driver's output.
 */
public class StartupErrorException extends RuntimeException {
    public StartupErrorException(Exception cause, String driverLog) {
        super("Unable to start the report render engine: " + cause.getMessage() + "\nDriver output:\n" + driverLog, cause);
    }
}
