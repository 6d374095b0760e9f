// Stand-in for the host's base of plug-in modules that add to the search and views subsystem.
package org.zennoren.plugins.views;

import com.google.inject.multibindings.Multibinder;

import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.views.search.validation.SearchValidator;

public abstract class ViewsModule extends PluginModule {
    protected void registerSearchValidator(Class<? extends SearchValidator> validatorClass) {
        Multibinder.newSetBinder(binder(), SearchValidator.class).addBinding().to(validatorClass);
    }
}
