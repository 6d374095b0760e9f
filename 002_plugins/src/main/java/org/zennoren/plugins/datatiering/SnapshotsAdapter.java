package org.zennoren.plugins.datatiering;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;

/**
 * The search cluster's snapshot API as data tiering uses it: warm tier repositories and the
 * snapshots of single indices in them.
 */
public interface SnapshotsAdapter {
    List<RepositoryState> getRepositoryStates();

    Optional<RepositoryState> getRepositoryState(String name);

    /** The file system paths under which the cluster accepts "fs" repositories. */
    Set<String> fsRepositoryPaths();

    boolean repositoryExists(String name);

    Optional<Repository> getRepository(String name);

    /** Registers the repository, or registers it anew under its name. */
    void saveRepository(Repository repository);

    void deleteRepository(String name);

    boolean isRepositoryEmpty(String name);

    ClusterReadinessChecks checkReadiness();

    List<Snapshot> getSnapshots(String repository);

    Optional<Snapshot> getSnapshot(String repository, String name);

    /** Snapshots the index under its own name and waits until the snapshot has ended. */
    Snapshot createSnapshot(String repository, String index);

    /** Tells whether the snapshot is gone afterwards. */
    boolean deleteSnapshot(String repository, String name);

    /** Deletes the failed snapshots of the index set's indices in its warm tier repository. */
    void deleteFailedSnapshot(IndexSet indexSet, IndexSetConfig indexSetConfig);
}
