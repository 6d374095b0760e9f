// Stand-in for the host's refusal of a system job whose class already runs at its concurrency limit.
package org.graylog2.system.jobs;

public class SystemJobConcurrencyException extends Exception {
    public SystemJobConcurrencyException(String message) {
        super(message);
    }
}
