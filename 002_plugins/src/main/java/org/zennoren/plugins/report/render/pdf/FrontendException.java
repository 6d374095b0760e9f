package org.zennoren.plugins.report.render.pdf;

/**
 * The report page reported an error of its own instead of completing; the message is the page's.
 */
public class FrontendException extends RuntimeException {
    public FrontendException(String message) {
        super(message);
    }
}
