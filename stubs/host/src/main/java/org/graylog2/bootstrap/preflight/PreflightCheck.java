// Stand-in for the host's preflight check: run by the host start before it serves; a failing check stops the start.
package org.graylog2.bootstrap.preflight;

public interface PreflightCheck {
    void runCheck() throws PreflightCheckException;
}
