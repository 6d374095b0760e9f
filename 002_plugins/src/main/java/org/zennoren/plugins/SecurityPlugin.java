/*
 * Entry point the host loads: metadata() returns a fixed identity and modules() returns the Guice
 * module of each area. Configuration and FeatureFlags are field-injected, so modules() is only
 * correct after injection. The investigations and security app modules receive the FeatureFlags
 * object itself, while the data warehouse module receives only whether its flag was on at the
 * moment modules() ran.
 */
package org.zennoren.plugins;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;

import org.zennoren.plugins.contentpacks.ContentPacksModule;
import org.zennoren.plugins.contentui.ContentUIModule;
import org.zennoren.plugins.illuminate.IlluminateModule;
import org.zennoren.plugins.archive.ArchiveModule;
import org.zennoren.plugins.datatiering.DataTieringModule;
import org.zennoren.plugins.report.ReportModule;
import org.zennoren.plugins.datawarehouse.DataWarehouseModule;
import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginMetaData;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.SecurityAppModule;
import org.zennoren.plugins.securityapp.asset.AssetModule;
import org.zennoren.plugins.security.teams.sync.TeamSyncModule;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.securityapp.sigma.SigmaModule;

/**
 * The plug-in the host loads (listed in META-INF/services): its metadata and the Guice modules of
 * its areas. The host injects the members before it calls {@link #modules()}.
 */
public class SecurityPlugin implements Plugin {
    /**
     * The data warehouse area runs when this feature flag is on.
     */
    public static final String FEATURE_FLAG_DATA_WAREHOUSE = "data_warehouse";

    /**
     * Field injection leaves this null until the host injects it, which the data warehouse module
     * depends on.
     */
    @Inject
    private Configuration configuration;
    @Inject
    private FeatureFlags featureFlags;

    @Override
    public PluginMetaData metadata() {
        return new MetaData();
    }

    @Override
    public Collection<PluginModule> modules() {
        // Returns an immutable List.of in the order listed; featureFlags.isOn is read once here,
        // so a later flag change does not reach DataWarehouseModule.
        return List.of(
                new ReportModule(),
                new AssetModule(),
                new IlluminateModule(),
                new ArchiveModule(),
                new ContentUIModule(),
                new ContentPacksModule(),
                new DataTieringModule(),
                new TeamSyncModule(),
                new InvestigationsModule(featureFlags),
                new SigmaModule(),
                new SecurityAppModule(featureFlags),
                new DataWarehouseModule(configuration, featureFlags.isOn(FEATURE_FLAG_DATA_WAREHOUSE)));
    }

    /**
     * The unique id is the fully qualified class name, so moving or renaming SecurityPlugin
     * changes the plug-in id.
     */
    private static class MetaData implements PluginMetaData {
        @Override
        public String getUniqueId() {
            return SecurityPlugin.class.getName();
        }

        @Override
        public String getName() {
            return "Security";
        }

        @Override
        public String getDescription() {
            return "Security, data tiering, data warehouse, archive and content plug-ins for the log-management server";
        }
    }
}
