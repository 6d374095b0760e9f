package org.zennoren.plugins.contentpacks;

import org.zennoren.plugins.contentpacks.facade.SearchFilterFacade;
import org.graylog2.plugin.PluginModule;

/**
 * Binds the content-pack facade of search filters to their model type.
 */
public class ContentPacksModule extends PluginModule {
    @Override
    protected void configure() {
        addEntityFacade(SearchFilterFacade.TYPE_V1, SearchFilterFacade.class);
    }
}
