// Stand-in for the host's refusal of a stream deletion.
package org.graylog2.streams;

public class StreamGuardException extends Exception {
    public StreamGuardException(String message) {
        super(message);
    }
}
