package org.zennoren.plugins.datatiering.rollover;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Progress of one RolloverJob: the share of its rollover candidates that have finished, in percent.
 */
public class RolloverJobProgress {
    private final List<String> candidates = new ArrayList<>();
    private final Set<String> finished = new LinkedHashSet<>();

    /** Starts counting anew for these candidates. */
    public synchronized void initRolloverCandidates(List<String> rolloverCandidates) {
        candidates.clear();
        candidates.addAll(rolloverCandidates);
        finished.clear();
    }

    public synchronized void addRolloverCandidate(String index) {
        if (!candidates.contains(index)) {
            candidates.add(index);
        }
    }

    /** The progress counts finished candidates only, so the running rollover is not kept. */
    public void setCurrentRollover(Rollover rollover) {
    }

    public synchronized void rolloverFinished(String index) {
        finished.add(index);
    }

    public synchronized int getProgress() {
        if (candidates.isEmpty()) {
            return 100;
        }
        return (int) (finished.stream().filter(candidates::contains).count() * 100 / candidates.size());
    }
}
