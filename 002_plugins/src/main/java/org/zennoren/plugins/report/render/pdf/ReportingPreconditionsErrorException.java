package org.zennoren.plugins.report.render.pdf;

import java.util.List;

/**
 * Rendering can't run on this node; the message lists every problem found.
 */
public class ReportingPreconditionsErrorException extends Exception {
    public ReportingPreconditionsErrorException(List<String> errors) {
        super(String.join(" ", errors));
    }
}
