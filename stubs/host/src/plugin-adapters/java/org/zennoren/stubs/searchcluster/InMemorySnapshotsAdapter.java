// Stand-in for the search cluster's snapshot API: "fs" repositories under the setting search_cluster.path_repo, snapshots kept in memory per repository location.
package org.zennoren.stubs.searchcluster;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.zennoren.plugins.datatiering.ClusterReadinessChecks;
import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;

public class InMemorySnapshotsAdapter implements SnapshotsAdapter {
    private static final Set<Snapshot.State> FAILED_STATES = Set.of(Snapshot.State.FAILED, Snapshot.State.PARTIAL, Snapshot.State.INCOMPATIBLE);

    private final Set<String> pathRepo = new LinkedHashSet<>();
    private final Map<String, Repository> repositories = new LinkedHashMap<>();
    private final Map<Path, Map<String, Snapshot>> snapshotsByLocation = new HashMap<>();

    public InMemorySnapshotsAdapter(String pathRepo) {
        Arrays.stream(pathRepo.split(","))
                .map(String::trim)
                .filter(p -> !p.isEmpty())
                .forEach(p -> this.pathRepo.add(Path.of(p).toAbsolutePath().normalize().toString()));
    }

    @Override
    public synchronized List<RepositoryState> getRepositoryStates() {
        return repositories.values().stream().map(this::state).toList();
    }

    @Override
    public synchronized Optional<RepositoryState> getRepositoryState(String name) {
        return Optional.ofNullable(repositories.get(name)).map(this::state);
    }

    @Override
    public Set<String> fsRepositoryPaths() {
        return Set.copyOf(pathRepo);
    }

    @Override
    public synchronized boolean repositoryExists(String name) {
        return repositories.containsKey(name);
    }

    @Override
    public synchronized Optional<Repository> getRepository(String name) {
        return Optional.ofNullable(repositories.get(name));
    }

    @Override
    public synchronized void saveRepository(Repository repository) {
        if (!"fs".equals(repository.type())) {
            throw new ElasticsearchException("[" + repository.name() + "] repository type [" + repository.type() + "] does not exist");
        }
        final Path location = location(repository);
        if (pathRepo.stream().noneMatch(p -> location.startsWith(Path.of(p)))) {
            throw new ElasticsearchException("[" + repository.name() + "] location [" + location
                    + "] doesn't match any of the locations specified by path.repo");
        }
        try {
            Files.createDirectories(location);
        } catch (IOException e) {
            throw new ElasticsearchException("[" + repository.name() + "] cannot create location [" + location + "]: " + e.getMessage());
        }
        repositories.put(repository.name(), repository);
    }

    @Override
    public synchronized void deleteRepository(String name) {
        repositories.remove(name);
    }

    @Override
    public synchronized boolean isRepositoryEmpty(String name) {
        return snapshots(name).isEmpty();
    }

    @Override
    public synchronized ClusterReadinessChecks checkReadiness() {
        return new ClusterReadinessChecks(!pathRepo.isEmpty(), getRepositoryStates().stream().anyMatch(RepositoryState::ready));
    }

    @Override
    public synchronized List<Snapshot> getSnapshots(String repository) {
        return List.copyOf(snapshots(repository).values());
    }

    @Override
    public synchronized Optional<Snapshot> getSnapshot(String repository, String name) {
        return Optional.ofNullable(snapshots(repository).get(name));
    }

    @Override
    public synchronized Snapshot createSnapshot(String repository, String index) {
        final Map<String, Snapshot> snapshots = snapshots(repository);
        if (!state(repositories.get(repository)).ready()) {
            throw new ElasticsearchException("[" + repository + "] repository is not ready: " + state(repositories.get(repository)).error());
        }
        if (snapshots.containsKey(index)) {
            throw new ElasticsearchException("[" + repository + ":" + index + "] a snapshot with the same name already exists");
        }
        final Snapshot snapshot = takeSnapshot(repository, index);
        snapshots.put(index, snapshot);
        return snapshot;
    }

    /** Takes the snapshot of the index; it succeeds. */
    protected Snapshot takeSnapshot(String repository, String index) {
        // Each snapshot here succeeds at once and nothing is written into the repository location,
        // unlike the search cluster, which stores the index data there; a subclass can override
        // this to give other outcomes.
        return new Snapshot(index, Snapshot.State.SUCCESS, null, List.of());
    }

    @Override
    public synchronized boolean deleteSnapshot(String repository, String name) {
        if (!repositories.containsKey(repository)) {
            return false;
        }
        // A snapshot name that is not in the repository still gives true here, whereas the search
        // cluster answers the deletion of a missing snapshot with an error.
        snapshots(repository).remove(name);
        return true;
    }

    @Override
    public synchronized void deleteFailedSnapshot(IndexSet indexSet, IndexSetConfig indexSetConfig) {
        if (indexSetConfig.dataTieringConfig() instanceof HotWarmDataTieringConfig hotWarm
                && repositories.containsKey(hotWarm.warmTierRepositoryName())) {
            snapshots(hotWarm.warmTierRepositoryName()).values()
                    .removeIf(s -> s.name().startsWith(indexSet.getIndexPrefix() + "_") && FAILED_STATES.contains(s.state()));
        }
    }

    private Map<String, Snapshot> snapshots(String repository) {
        final Repository stored = repositories.get(repository);
        if (stored == null) {
            throw new ElasticsearchException("[" + repository + "] missing");
        }
        return snapshotsByLocation.computeIfAbsent(location(stored), l -> new LinkedHashMap<>());
    }

    private RepositoryState state(Repository repository) {
        final Path location = location(repository);
        // Readiness here only asks whether the location is a writable directory on this machine;
        // nothing is written to check it, unlike the search cluster's repository verification,
        // which writes a test file.
        final String error = Files.isDirectory(location) && Files.isWritable(location)
                ? null : "location [" + location + "] is not accessible";
        return new RepositoryState(repository.name(), repository.type(), error == null, error);
    }

    private static Path location(Repository repository) {
        final String location = repository.settings().get("location");
        if (location == null || location.isBlank()) {
            throw new ElasticsearchException("[" + repository.name() + "] missing location");
        }
        return Path.of(location).toAbsolutePath().normalize();
    }
}
