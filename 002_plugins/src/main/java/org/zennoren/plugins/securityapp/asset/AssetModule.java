package org.zennoren.plugins.securityapp.asset;

import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.securityapp.asset.model.Asset;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.graylog2.plugin.PluginModule;

/**
 * Binds the asset factories by asset type, which the asset service reads the stored assets with.
 */
public class AssetModule extends PluginModule {
    @Override
    protected void configure() {
        final MapBinder<String, Asset.Factory> assetFactories = MapBinder.newMapBinder(binder(), String.class, Asset.Factory.class);
        assetFactories.addBinding(MachineAsset.TYPE).to(MachineAsset.Factory.class);
        assetFactories.addBinding(UserAsset.TYPE).to(UserAsset.Factory.class);
    }
}
