/*
 * Snapshot adapter that records every snapshot attempt per index and makes attempts fail according
 * to the failures map, keeping the in-memory behaviour otherwise.
 */
package org.zennoren.plugins.datatiering;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zennoren.stubs.searchcluster.InMemorySnapshotsAdapter;

/** The search cluster stand-in whose snapshots of chosen indices fail a number of times (-1: always). */
public class FailingSnapshotsAdapter extends InMemorySnapshotsAdapter {
    /**
     * Failures left per index: absent or 0 means the attempt succeeds, a positive count fails that
     * many times, and a negative value fails every time.
     */
    public final Map<String, Integer> failures = new ConcurrentHashMap<>();
    public final Map<String, Integer> attempts = new ConcurrentHashMap<>();

    public FailingSnapshotsAdapter(Path pathRepo) {
        super(pathRepo.toString());
    }

    @Override
    protected Snapshot takeSnapshot(String repository, String index) {
        // Counted before the failure check, so failed attempts are counted too.
        attempts.merge(index, 1, Integer::sum);
        final int left = failures.getOrDefault(index, 0);
        if (left == 0) {
            return super.takeSnapshot(repository, index);
        }
        // A negative value is stored unchanged, so -1 fails forever. A value of 2 fails twice,
        // then reaches 0 and lets the third attempt succeed.
        failures.put(index, left < 0 ? left : left - 1);
        // The failure is returned as a FAILED snapshot named after the index, with one shard-0
        // reason, instead of being thrown.
        return new Snapshot(index, Snapshot.State.FAILED, "disk full",
                List.of(new Snapshot.ShardFailureReason(0, "disk full")));
    }
}
