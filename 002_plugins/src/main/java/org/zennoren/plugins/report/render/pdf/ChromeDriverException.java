package org.zennoren.plugins.report.render.pdf;

import java.util.List;
import java.util.Optional;

/**
 * A render failed in the browser; the message carries the browser's console log when it could be
 * read.
 */
public class ChromeDriverException extends Exception {
    public ChromeDriverException(String message, Optional<List<String>> browserLogs, Exception cause) {
        super(browserLogs.map(logs -> message + "\nBrowser logs:\n" + String.join("\n", logs)).orElse(message), cause);
    }
}
