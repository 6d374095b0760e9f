// Stand-in for the host's error of a failed preflight check.
package org.graylog2.bootstrap.preflight;

public class PreflightCheckException extends RuntimeException {
    public PreflightCheckException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
