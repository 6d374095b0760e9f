// Stand-in for the host's on-disk journal: entries kept in memory until committed, up to a maximum count.
package org.graylog2.shared.journal;

import com.google.common.util.concurrent.AbstractIdleService;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class InMemoryJournal extends AbstractIdleService implements Journal {
    private final NavigableMap<Long, byte[]> entries = new TreeMap<>();
    private final long maxEntries;
    private long nextOffset;
    private long committedOffset = -1;

    public InMemoryJournal(long maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    public Entry createEntry(byte[] idBytes, byte[] messageBytes) {
        // The id bytes are dropped, so entries here hold only the message bytes; the host's
        // entries keep both.
        return new Entry(messageBytes);
    }

    /** Returns the offset of the last written entry; refuses entries beyond the maximum count. */
    @Override
    public synchronized long write(List<Entry> newEntries) {
        if (entries.size() + newEntries.size() > maxEntries) {
            throw new IllegalStateException("Journal is full");
        }
        newEntries.forEach(entry -> entries.put(nextOffset++, entry.messageBytes()));
        return nextOffset - 1;
    }

    @Override
    public synchronized List<JournalReadEntry> read(long maxCount) {
        final List<JournalReadEntry> read = new ArrayList<>();
        for (var entry : entries.tailMap(committedOffset, false).entrySet()) {
            if (read.size() >= maxCount) {
                break;
            }
            read.add(new JournalReadEntry(entry.getKey(), entry.getValue()));
        }
        return read;
    }

    @Override
    public synchronized void markJournalOffsetCommitted(long offset) {
        committedOffset = Math.max(committedOffset, offset);
        entries.headMap(committedOffset, true).clear();
    }

    /**
     * Empty: no files are opened or flushed, unlike the host's on-disk journal.
     */
    @Override
    protected void startUp() {
    }

    @Override
    protected void shutDown() {
    }
}
