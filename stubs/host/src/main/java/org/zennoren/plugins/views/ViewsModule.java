// Stand-in for the host's base of plug-in modules that add to the search and views subsystem.
package org.zennoren.plugins.views;

import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.zennoren.plugins.views.search.validation.SearchValidator;
import org.zennoren.plugins.views.search.views.ViewResolver;

public abstract class ViewsModule extends PluginModule {
    protected void registerSearchValidator(Class<? extends SearchValidator> validatorClass) {
        Multibinder.newSetBinder(binder(), SearchValidator.class).addBinding().to(validatorClass);
    }

    protected void installViewResolver(String name, Class<? extends ViewResolver> resolverClass) {
        MapBinder.newMapBinder(binder(), String.class, ViewResolver.class).addBinding(name).to(resolverClass);
    }

    protected void addStaticReferencedSearch(StaticReferencedSearch search) {
        Multibinder.newSetBinder(binder(), StaticReferencedSearch.class).addBinding().toInstance(search);
    }
}
