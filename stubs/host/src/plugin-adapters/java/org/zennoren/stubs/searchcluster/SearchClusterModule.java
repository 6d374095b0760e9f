// Stand-in for the host's binding of the search cluster's snapshot API (compiled with 002_plugins, whose adapter type it implements).
package org.zennoren.stubs.searchcluster;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.name.Names;

import jakarta.inject.Singleton;

import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.stubs.host.HostAdapterModule;

public class SearchClusterModule extends HostAdapterModule {
    /** Comma-separated paths under which "fs" repositories may lie; none when the setting is absent. */
    public static final String PATH_REPO = "search_cluster.path_repo";

    @Provides
    @Singleton
    SnapshotsAdapter snapshotsAdapter(Injector injector) {
        final Binding<String> pathRepo = injector.getExistingBinding(Key.get(String.class, Names.named(PATH_REPO)));
        return new InMemorySnapshotsAdapter(pathRepo == null ? "" : pathRepo.getProvider().get());
    }
}
