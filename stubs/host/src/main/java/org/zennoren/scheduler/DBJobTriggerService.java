// Stand-in for the host's trigger store on MongoDB, with the claim and release steps of the scheduler loop.
package org.zennoren.scheduler;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Singleton
public class DBJobTriggerService {
    public static final String COLLECTION_NAME = "scheduler_triggers";

    private final MongoCollection<JobTriggerDto> collection;

    @Inject
    public DBJobTriggerService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, JobTriggerDto.class);
    }

    public JobTriggerDto create(JobTriggerDto trigger) {
        final JobTriggerDto toInsert = trigger.id() != null ? trigger : trigger.toBuilder().id(new ObjectId().toHexString()).build();
        collection.insertOne(toInsert);
        return toInsert;
    }

    public Optional<JobTriggerDto> get(String id) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    /** The stored trigger with the given one's id, creating the given one when there is none. */
    public synchronized JobTriggerDto getOrCreate(JobTriggerDto trigger) {
        return Optional.ofNullable(trigger.id()).flatMap(this::get).orElseGet(() -> create(trigger));
    }

    public boolean update(JobTriggerDto trigger) {
        return collection.replaceOne(MongoUtils.idEq(trigger.id()), trigger).getModifiedCount() > 0;
    }

    public boolean delete(String id) {
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }

    public int deleteByQuery(Bson query) {
        return (int) collection.deleteMany(query).getDeletedCount();
    }

    public List<JobTriggerDto> findByQuery(Bson query) {
        try (Stream<JobTriggerDto> stream = MongoUtils.stream(collection.find(query))) {
            return stream.toList();
        }
    }

    /** Marks the first matching trigger cancelled; its job sees that through its context. */
    public Optional<JobTriggerDto> cancelTriggerByQuery(Bson query) {
        return Optional.ofNullable(collection.findOneAndUpdate(query, Updates.set("is_cancelled", true),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER)));
    }

    public boolean isCancelled(String triggerId) {
        return get(triggerId).map(JobTriggerDto::isCancelled).orElse(false);
    }

    public void updateProgress(JobTriggerDto trigger, int progress) {
        collection.updateOne(MongoUtils.idEq(trigger.id()), Updates.set("lock.progress", progress));
    }

    /** Claims the runnable trigger that is due first: it becomes RUNNING and records when it was triggered. */
    public Optional<JobTriggerDto> nextRunnableTrigger(String owner) {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final List<JobTriggerDto> due = findByQuery(Filters.eq("status", JobTriggerStatus.RUNNABLE.name())).stream()
                .filter(trigger -> !trigger.nextTime().isAfter(now))
                .sorted(Comparator.comparing(JobTriggerDto::nextTime))
                .toList();
        for (JobTriggerDto trigger : due) {
            final JobTriggerDto claimed = collection.findOneAndUpdate(
                    Filters.and(MongoUtils.idEq(trigger.id()), Filters.eq("status", JobTriggerStatus.RUNNABLE.name())),
                    Updates.set("status", JobTriggerStatus.RUNNING.name()),
                    new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER));
            if (claimed != null) {
                final JobTriggerDto running = claimed.toBuilder()
                        .triggeredAt(now)
                        .lock(new JobTriggerLock(owner, now, claimed.lock().progress()))
                        .build();
                update(running);
                return Optional.of(running);
            }
        }
        return Optional.empty();
    }

    /**
     * Stores the outcome of a run: a given status ends the trigger, a next time makes it runnable
     * again, and neither completes it.
     */
    public void releaseTrigger(JobTriggerDto trigger, JobTriggerUpdate update) {
        final JobTriggerDto current = get(trigger.id()).orElse(trigger);
        final JobTriggerDto.Builder builder = current.toBuilder()
                .lock(new JobTriggerLock(null, current.lock().lastLockTime(), current.lock().progress()));
        update.data().ifPresent(builder::data);
        if (update.status().isPresent()) {
            builder.status(update.status().get());
        } else if (update.nextTime().isPresent()) {
            builder.status(JobTriggerStatus.RUNNABLE).nextTime(update.nextTime().get());
        } else {
            builder.status(JobTriggerStatus.COMPLETE);
        }
        update(builder.build());
    }
}
