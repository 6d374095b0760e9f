package org.zennoren.plugins.datatiering.rollover;

import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolls one index into the warm tier: snapshots it into the warm repository under its own name and
 * reports the snapshot's state. A repository snapshots one index at a time: a running snapshot of
 * the same index is waited for, one of another index ends this rollover with a
 * RunningRolloverException naming that index.
 */
public class Rollover {
    private static final Logger LOG = LoggerFactory.getLogger(Rollover.class);
    private static final long POLL_MILLIS = 500;

    private final String index;
    private final String repository;
    private final AtomicBoolean cancelled;
    private final SnapshotsAdapter snapshotsAdapter;

    private volatile RolloverState state = RolloverState.NEW;
    @Nullable
    private volatile Snapshot snapshot;

    @Inject
    public Rollover(@Assisted("index") String index,
                    @Assisted("repository") String repository,
                    @Assisted AtomicBoolean cancelled,
                    SnapshotsAdapter snapshotsAdapter) {
        this.index = index;
        this.repository = repository;
        this.cancelled = cancelled;
        this.snapshotsAdapter = snapshotsAdapter;
    }

    public void commence() throws InterruptedException {
        if (cancelled.get()) {
            state = RolloverState.ROLLOVER_CANCELLED;
            return;
        }
        final Optional<Snapshot> running = snapshotsAdapter.getSnapshots(repository).stream()
                .filter(s -> Snapshot.State.IN_PROGRESS.equals(s.state()))
                .findFirst();
        if (running.isPresent() && !running.get().name().equals(index)) {
            throw new RunningRolloverException(running.get().name(), repository);
        }

        state = RolloverState.SNAPSHOT_IN_PROGRESS;
        Snapshot result = running.isPresent() ? running.get() : snapshotsAdapter.createSnapshot(repository, index);
        while (Snapshot.State.IN_PROGRESS.equals(result.state())) {
            Thread.sleep(POLL_MILLIS);
            result = snapshotsAdapter.getSnapshot(repository, index).orElse(null);
            if (result == null) {
                // the snapshot vanished while it ran: its state can't be known
                state = RolloverState.SNAPSHOT_FAILED;
                return;
            }
        }
        snapshot = result;
        state = Snapshot.State.SUCCESS.equals(result.state()) ? RolloverState.ROLLOVER_COMPLETED : RolloverState.SNAPSHOT_FAILED;
        LOG.debug("Rollover of index <{}> into <{}> ended in state {}", index, repository, state);
    }

    public RolloverState getState() {
        return state;
    }

    /** The ended snapshot, or null when none was taken. */
    @Nullable
    public Snapshot snapshotStatus() {
        return snapshot;
    }

    public interface Factory {
        Rollover create(@Assisted("index") String index,
                        @Assisted("repository") String repository,
                        AtomicBoolean cancelled);
    }
}
