/*
 * Runs as a system job that moves a batch of hot indices into a warm tier repository, one Rollover
 * at a time. Candidates whose existing snapshot is already in an error state are left out at the
 * start and reported as failed at the end. Each remaining index goes through rollover(), which
 * builds a Rollover from the factory. Every Rollover shares the job's cancel flag, so
 * requestCancel stops both the running rollover and the loops. Results gather in RolloverResults,
 * where a later outcome for an index replaces an earlier one. Failed indices get one retry after
 * their snapshot is deleted, then a summary is logged and an urgent notification replaces any
 * previous rollover error notification.
 */
package org.zennoren.plugins.datatiering.rollover;

import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.system.activities.Activity;
import org.graylog2.shared.system.activities.ActivityWriter;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.system.jobs.SystemJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RolloverJob extends SystemJob {
    /**
     * A Rollover ending in any other state is still recorded; it only causes a warning log.
     */
    private static final List<RolloverState> VALID_ROLLOVER_END_STATES = List.of(RolloverState.ROLLOVER_COMPLETED, RolloverState.SNAPSHOT_FAILED, RolloverState.ROLLOVER_CANCELLED);
    /**
     * Snapshots in these states are treated as permanent failures when execute starts, so those
     * indices are not tried again.
     */
    private static final List<Snapshot.State> SNAPSHOT_ERROR_STATES = List.of(Snapshot.State.FAILED, Snapshot.State.PARTIAL, Snapshot.State.INCOMPATIBLE);
    private static final Logger LOG = LoggerFactory.getLogger(RolloverJob.class);
    /**
     * Reported through maxConcurrency().
     */
    private static final int MAX_CONCURRENCY = 1;
    /**
     * Caps how many per-index error lines go into the notification; the title still names every
     * failed index.
     */
    private static final int NOTIFICATION_LIMIT = 5;

    /**
     * Not final, because execute replaces it with the list that excludes permanently failed
     * indices.
     */
    private List<String> rolloverCandidates;
    private final String repository;
    private final Rollover.Factory rolloverFactory;
    private final NotificationService notificationService;
    private final NodeId nodeId;
    private final RolloverJobProgress rolloverJobProgress;
    private final SnapshotsAdapter snapshotsAdapter;
    private final ActivityWriter activityWriter;

    /**
     * The same flag is handed to every Rollover the job creates, so one requestCancel reaches the
     * running rollover and every loop in execute.
     */
    private final AtomicBoolean rolloverCancelled = new AtomicBoolean(false);
    private final AtomicReference<String> infoText;
    private final boolean isCloud;

    @Inject
    public RolloverJob(@Assisted List<String> rolloverCandidates, @Assisted String repository,
                       Rollover.Factory rolloverFactory,
                       NotificationService notificationService,
                       NodeId nodeId,
                       RolloverJobProgress rolloverJobProgress,
                       SnapshotsAdapter snapshotsAdapter,
                       ActivityWriter activityWriter,
                       @Named("is_cloud") boolean isCloud
    ) {
        this.rolloverCandidates = rolloverCandidates;
        this.repository = repository;
        this.rolloverFactory = rolloverFactory;
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.rolloverJobProgress = rolloverJobProgress;
        this.snapshotsAdapter = snapshotsAdapter;
        this.activityWriter = activityWriter;

        // This text is shown by getInfo until execute first calls updateInfoText.
        this.infoText = new AtomicReference<>("Running warm rollover for indices <%s>".formatted(rolloverCandidates));

        this.isCloud = isCloud;
    }

    /**
     * Runs in three phases, all inside one catch-all: filtering out permanently failed indices, a
     * first pass over the candidates, and one retry pass for failures. Example: with candidates
     * [a, b, c] and a FAILED snapshot named b in the repository, only a and c are rolled over, and
     * b is added to the failed results before the notification is sent.
     */
    @Override
    public void execute() {
        // this try-catch block is here just for a safety reasons
        try {
            /*
             * Count permanently failed indices and exclude them from rollover retry
             */
            final List<IndexRolloverResult> permanentFailedIndexResults = rolloverCandidates.stream()
                    .map(i -> snapshotsAdapter.getSnapshot(repository, i))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(snapshot -> SNAPSHOT_ERROR_STATES.contains(snapshot.state()))
                    .map(IndexRolloverResult::completed)
                    .toList();

            // completed() stores the snapshot's name as the result's indexName, so these are
            // snapshot names, and candidates are dropped only where they equal one of them.
            final List<String> permanentFailedIndices = permanentFailedIndexResults.stream()
                    .map(r -> r.indexName)
                    .toList();

            this.rolloverCandidates = rolloverCandidates.stream()
                    .filter(s -> !permanentFailedIndices.contains(s))
                    .toList();
            // Progress restarts from the narrowed list, so skipped indices do not count towards
            // the percentage.
            rolloverJobProgress.initRolloverCandidates(this.rolloverCandidates);

            updateInfoText("Running warm rollover for indices %s and skip permanently failed indices %s"
                    .formatted(rolloverCandidates, permanentFailedIndices));

            /*
             * Rollover indices
             */
            final RolloverResults rolloverResults = new RolloverResults();
            // iterate through candidates or retry rollover for the currently running rollover indices
            for (String index : rolloverCandidates) {
                try {
                    // Cancellation is checked only after a rollover returns, so the rollover in
                    // progress finishes and its result is still recorded.
                    rolloverResults.add(rollover(index, repository));

                    if (rolloverCancelled.get()) {
                        break;
                    }
                } catch (RunningRolloverException e) {
                    // there is currently a rollover running so we need to wait
                    // we want to get the result of the other rollover and add it to the rollover progress
                    // and then try again for the current index
                    rolloverJobProgress.addRolloverCandidate(e.getIndex());
                    // Rolls over the index named by the exception, in the repository it names,
                    // then tries the current index once more unless the job was cancelled in
                    // between.
                    rolloverResults.add(rollover(e.getIndex(), e.getRepository()));
                    if (rolloverCancelled.get()) {
                        break;
                    } else {
                        rolloverResults.add(rollover(index, repository));
                    }
                }
            }

            /*
             * Failed rollover: delete snapshot and re-try rollover for failed indices
             */
            if (!rolloverCancelled.get() && !rolloverResults.failedResults.values().isEmpty()) {
                // Copied because add() below removes an entry from failedResults when a retry
                // succeeds, and that would change the map while it is being iterated.
                final List<IndexRolloverResult> failedRetryIndices = new ArrayList<>(rolloverResults.failedResults.values());
                updateInfoText("Retrying rollover for indices %s"
                        .formatted(failedRetryIndices.stream().map(IndexRolloverResult::indexName).toList()));
                // Progress now counts only the indices being retried.
                rolloverJobProgress.initRolloverCandidates(new ArrayList<>(rolloverResults.failedResults.keySet()));
                for (IndexRolloverResult failedIndex : failedRetryIndices) {
                    // we already know that the job is cancelled, so we can break the loop
                    if (rolloverCancelled.get()) {
                        break;
                    }

                    /*
                     * Delete failed snapshots.
                     * Either there is no snapshot for the failed index, or the deletion must be successful, otherwise there is a high chance
                     * the rollover will fail again because of partial or failed snapshots in this repository.
                     */
                    if (failedIndex.snapshot() != null) {
                        // A failed index's stale snapshot must go first; if that cannot be
                        // deleted, the retry is skipped and the earlier failed result stays in
                        // place.
                        final boolean successful = snapshotsAdapter.deleteSnapshot(repository, failedIndex.snapshot().name());
                        if (!successful) {
                            // If we don't have a valid snapshot, it is not useful to try this much again.
                            // It will fail again because of the stale snapshot.
                            LOG.warn("Failed to delete snapshot <{}>. Rollover index <{}> failed permanently.",
                                    failedIndex.snapshot().name(), failedIndex.indexName());
                            continue;
                        } else {
                            LOG.info("Successfully deleted failed snapshot <{}>", failedIndex.snapshot().name());
                        }
                    }

                    // The retry's result overwrites the first one, moving the index to
                    // successfulResults if its snapshot now reports SUCCESS.
                    rolloverResults.add(rollover(failedIndex.indexName, repository));
                }
            }

            // Add permanently failed indices to the end result and emit notification
            rolloverResults.addPermanentlyFailed(permanentFailedIndexResults);

            // "canceled" means candidates with no result in either map, which are the indices
            // never reached after a cancellation.
            LOG.info("Rollover index summary: successful {}, failed {}, canceled {}",
                    rolloverResults.successfulResults.keySet(),
                    rolloverResults.failedResults.keySet(),
                    rolloverResults.filterNotExistingIndices(rolloverCandidates));
            sendNotificationOnFailedRollover(rolloverResults);
        } catch (Exception e) {
            // Any unexpected exception ends the run here with only a warning; the summary and the
            // notification are skipped.
            LOG.warn("Unexpected error occurred during rollover of indices {}", rolloverCandidates, e);
        }
    }

    /**
     * One update feeds three places: the text returned by getInfo, the activity log and the
     * application log.
     */
    private void updateInfoText(String infoText) {
        this.infoText.set(infoText);
        writeActivity(infoText);
        LOG.info(infoText);
    }

    private void writeActivity(String activityText) {
        activityWriter.write(new Activity(activityText, RolloverJob.class));
    }

    /**
     * Old notifications of this type are always removed first, so a run with no failures leaves
     * none behind, and a run with failures shows only its own.
     */
    private void sendNotificationOnFailedRollover(RolloverResults rolloverResults) {
        // cleanup old notifications
        notificationService.destroyAllByType(Notification.Type.DATA_TIERING_ROLLOVER_ERROR);

        // create new notification
        if (!rolloverResults.failedResults.values().isEmpty()) {
            // The title names every failed index, while rolloverErrors holds at most
            // NOTIFICATION_LIMIT formatted messages. For example, 7 failures give 5 messages
            // followed by "and more ...".
            final String title = "There was an error while rolling over indices %s to warm tier."
                    .formatted(rolloverResults.failedResults.keySet());
            List<String> rolloverErrors = rolloverResults.failedResults.values().stream()
                    .limit(NOTIFICATION_LIMIT)
                    .map(indexRolloverResult -> indexRolloverResult.formatMessage(MessageFormat.SIMPLE))
                    .toList();

            // toList() gives an unmodifiable list, hence the copy. The marker is added only when
            // more failures exist than are listed.
            if (rolloverResults.failedResults.size() > NOTIFICATION_LIMIT) {
                rolloverErrors = new ArrayList<>(rolloverErrors);
                rolloverErrors.add("and more ...");
            }

            // The notification is tied to this node and marked URGENT; each error uses the SIMPLE
            // format, so only shard ids are listed.
            final Notification notification = notificationService.buildNow()
                    .addNode(nodeId.getNodeId())
                    .addType(Notification.Type.DATA_TIERING_ROLLOVER_ERROR)
                    .addSeverity(Notification.Severity.URGENT)
                    .addDetail("title", title)
                    .addDetail("rolloverErrors", rolloverErrors);
            notificationService.publishIfFirst(notification);
        }
    }

    /**
     * Builds one Rollover with the shared cancel flag and registers it as the current rollover for
     * progress. After commence returns, it reads the final state. A non-null snapshot status
     * becomes a completed result; otherwise the result has no snapshot and counts as failed. Any
     * exception other than RunningRolloverException becomes a failed result, so one bad index does
     * not stop the loop.
     */
    private IndexRolloverResult rollover(String index, String repository) {
        try {
            final Rollover rollover = rolloverFactory.create(index, repository, rolloverCancelled);
            rolloverJobProgress.setCurrentRollover(rollover);
            rollover.commence();

            // it should not occur but in case the state of the rollover job is unexpected we log a warning message
            if (!VALID_ROLLOVER_END_STATES.contains(rollover.getState())) {
                LOG.warn("Rollover job for index <{}> finished with an unexpected state <{}>", index, rollover.getState());
            }

            // Reached only when commence returns without throwing.
            rolloverJobProgress.rolloverFinished(index);
            IndexRolloverResult result = Optional.ofNullable(rollover.snapshotStatus())
                    .map(IndexRolloverResult::completed)
                    .orElseGet(() -> IndexRolloverResult.notCompleted(index));
            LOG.info(result.formatMessage(MessageFormat.EXTENDED));

            // On cloud the activity log gets only shard ids; otherwise it gets the full shard
            // failure reasons.
            writeActivity(result.formatMessage(isCloud ? MessageFormat.SIMPLE : MessageFormat.EXTENDED));
            return result;
        } catch (RunningRolloverException e) {
            // throw exception to catch it in the execute loop
            throw e;
        } catch (Exception e) {
            LOG.warn("Error rolling index <{}> into repository <{}>.", index, repository, e);
            final IndexRolloverResult exceptionResult = IndexRolloverResult.exception(index,
                    ExceptionUtils.getRootCauseMessage(e));
            writeActivity(exceptionResult.formatMessage(MessageFormat.EXTENDED));
            return exceptionResult;
        }
    }

    /**
     * Only sets the shared flag; the running Rollover and the loops in execute react when they
     * next check it.
     */
    public void requestCancel() {
        rolloverCancelled.set(true);
    }

    @Override
    public String getInfo() {
        return infoText.get();
    }

    @Override
    public int getProgress() {
        // Progress is tracked in RolloverJobProgress, which execute reinitialises before each
        // pass.
        return rolloverJobProgress.getProgress();
    }

    @Override
    public int maxConcurrency() {
        return MAX_CONCURRENCY;
    }

    @Override
    public boolean providesProgress() {
        return true;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public String getDescription() {
        return "Rollover hot indices to warm";
    }

    @Override
    public String getClassName() {
        return this.getClass().getCanonicalName();
    }

    public interface Factory {
        RolloverJob create(List<String> indexRolloverCandidates, String repository);
    }


    /**
     * Keeps one result per index name. add() keeps each name in only one of the two maps, and
     * LinkedHashMap keeps the order in which indices were first recorded for logs and
     * notifications.
     */
    private static class RolloverResults {
        private final Map<String, IndexRolloverResult> successfulResults = new LinkedHashMap<>();
        private final Map<String, IndexRolloverResult> failedResults = new LinkedHashMap<>();

        /**
         * Success requires a snapshot in SUCCESS state. Any other result, including one with no
         * snapshot, goes to failedResults and takes the index out of successfulResults.
         */
        public void add(IndexRolloverResult result) {
            if (result.snapshotSuccessful()) {
                successfulResults.put(result.indexName, result);
                failedResults.remove(result.indexName);
            } else {
                failedResults.put(result.indexName, result);
                successfulResults.remove(result.indexName);
            }
        }

        /**
         * Returns the given indices that have no recorded result at all, keeping their input
         * order.
         */
        List<String> filterNotExistingIndices(List<String> indices) {
            return indices.stream()
                    .filter(i -> !successfulResults.containsKey(i))
                    .filter(i -> !failedResults.containsKey(i))
                    .toList();
        }

        /**
         * Bypasses add(): entries go straight into failedResults, keyed by the snapshot name that
         * completed() stored as indexName.
         */
        public void addPermanentlyFailed(List<IndexRolloverResult> permanentFailedSnapshots) {
            permanentFailedSnapshots.forEach(r -> this.failedResults.put(r.indexName, r));
        }
    }

    private enum MessageFormat {
        SIMPLE,
        EXTENDED
    }

    /**
     * A null snapshot means no snapshot status is known, which is the case for results built by
     * notCompleted and exception.
     */
    private record IndexRolloverResult(String indexName, String message, @Nullable Snapshot snapshot) {

        public boolean snapshotSuccessful() {
            return snapshot != null && Snapshot.State.SUCCESS.equals(snapshot.state());
        }

        /**
         * Without a snapshot this gives the unknown status text. Without shard failures it gives
         * the stored message. Otherwise it appends the failures. Example: message "Snapshot <s>
         * completed with PARTIAL state." and failed shards 0 and 3 give "... Errors in shards:[0,
         * 3]" in SIMPLE format.
         */
        public String formatMessage(MessageFormat format) {
            if (snapshot == null) {
                return unknownSnapshotStatusMessage(indexName);
            }
            if (snapshot.shardFailureReasons().isEmpty()) {
                return message;
            }

            // in the extended version we print all shard failures to the activity log
            if (MessageFormat.EXTENDED.equals(format)) {
                return message + " Shard errors:" + snapshot.shardFailureReasons()
                        .stream()
                        .map(r -> "shard <%s>: %s".formatted(r.shardId(), r.reason()))
                        .toList();
            }

            // in simple version we print only shard id's to the notification
            if (MessageFormat.SIMPLE.equals(format)) {
                return message + " Errors in shards:" + snapshot.shardFailureReasons()
                        .stream()
                        .map(Snapshot.ShardFailureReason::shardId)
                        .toList();
            }

            // Reached only for a null format, since both enum values are handled above.
            return message;
        }

        /**
         * Builds a message such as "Snapshot <s> completed with FAILED state." and appends the
         * failure reason when there is one. The snapshot's name becomes the result's indexName.
         */
        public static IndexRolloverResult completed(@Nonnull Snapshot snapshot) {
            final StringBuilder messageBuilder = new StringBuilder(
                    "Snapshot <%s> completed with %s state.".formatted(snapshot.name(), snapshot.state())
            );
            if (snapshot.failureReason() != null) {
                messageBuilder.append(" ").append(snapshot.failureReason());
            }

            return new IndexRolloverResult(snapshot.name(), messageBuilder.toString(), snapshot);
        }

        /**
         * Used when the rollover returns no snapshot status, which makes the result count as
         * failed.
         */
        private static IndexRolloverResult notCompleted(String indexName) {
            return new IndexRolloverResult(indexName, unknownSnapshotStatusMessage(indexName), null);
        }

        /**
         * The root-cause text is kept in the message, and the missing snapshot makes the result
         * count as failed.
         */
        public static IndexRolloverResult exception(String index, String message) {
            final String errorMessage = "Exception occurred during index <" + index + "> rollover: " + message;
            return new IndexRolloverResult(index, errorMessage, null);
        }

        /**
         * Shared by notCompleted and formatMessage for every result that has no snapshot.
         */
        private static String unknownSnapshotStatusMessage(String indexName) {
            return "Index <%s> completed with unknown snapshot status".formatted(indexName);
        }
    }
}
