// Stand-in for the host's check, run before a stream is deleted, that may refuse the deletion.
package org.graylog2.streams;

public interface StreamDeletionGuard {
    void checkGuard(String streamId) throws StreamGuardException;
}
