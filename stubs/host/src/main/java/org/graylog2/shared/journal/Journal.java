// Stand-in for the host's message journal: entries written in order, read from the last committed offset.
package org.graylog2.shared.journal;

import java.util.List;

public interface Journal {
    record Entry(byte[] messageBytes) {
    }

    record JournalReadEntry(long offset, byte[] payload) {
    }

    Entry createEntry(byte[] idBytes, byte[] messageBytes);

    long write(List<Entry> entries);

    /** Up to maxEntries entries after the last committed offset. */
    List<JournalReadEntry> read(long maxEntries);

    void markJournalOffsetCommitted(long offset);
}
