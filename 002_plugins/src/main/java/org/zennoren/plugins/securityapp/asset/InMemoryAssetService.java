package org.zennoren.plugins.securityapp.asset;

import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.asset.model.DBPriorityService;

/**
 * Keeps all assets in memory for the scoring of events. The copy is read again after an asset
 * change is posted, and at the latest a minute after it was read (priority changes post nothing).
 */
@Singleton
public class InMemoryAssetService {
    private static final long MAX_AGE_SECONDS = 60;

    private final DBAssetService dbAssetService;
    private final DBPriorityService dbPriorityService;
    private volatile Supplier<Map<String, AssetDto>> assets;

    @Inject
    public InMemoryAssetService(DBAssetService dbAssetService, DBPriorityService dbPriorityService, EventBus eventBus) {
        this.dbAssetService = dbAssetService;
        this.dbPriorityService = dbPriorityService;
        this.assets = snapshot();
        eventBus.register(this);
    }

    @Subscribe
    public void handleAssetChanged(DBAssetService.AssetChangedEvent event) {
        assets = snapshot();
    }

    /**
     * The known assets among the given ids; unknown ids are left out.
     */
    public Set<AssetDto> findAssetsByIds(Set<String> ids) {
        final Map<String, AssetDto> known = assets.get();
        return ids.stream().map(known::get).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    public int getHighestPriority() {
        return dbPriorityService.getHighestPriority();
    }

    private Supplier<Map<String, AssetDto>> snapshot() {
        return Suppliers.memoizeWithExpiration(() -> {
            try (Stream<AssetDto> stream = dbAssetService.streamAll()) {
                return stream.collect(Collectors.toUnmodifiableMap(AssetDto::id, Function.identity()));
            }
        }, MAX_AGE_SECONDS, TimeUnit.SECONDS);
    }
}
