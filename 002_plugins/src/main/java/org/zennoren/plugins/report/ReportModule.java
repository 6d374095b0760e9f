/*
 * Registers the report plugin's configuration bean and its PDF rendering services with the Guice
 * injector.
 */
package org.zennoren.plugins.report;

import com.google.inject.Scopes;

import java.util.Set;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.pdf.ChromeDriverFactory;
import org.zennoren.plugins.report.render.pdf.ReportingPaths;
import org.zennoren.plugins.report.render.pdf.ReportingPreconditionsChecker;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * Binds the PDF rendering of report pages and registers its preflight check.
 */
public class ReportModule extends PluginModule {

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Handing the bean to the plugin system is what lets the server fill in its report_
        // settings.
        return Set.of(new ReportPluginConfiguration());
    }

    @Override
    protected void configure() {
        // Bound as singletons, so the node shares one paths object, one driver factory and one
        // checker.
        bind(ReportingPaths.class).in(Scopes.SINGLETON);
        bind(ChromeDriverFactory.class).in(Scopes.SINGLETON);
        bind(ReportingPreconditionsChecker.class).in(Scopes.SINGLETON);
        // The same singleton checker is also registered as a preflight check, which runs during
        // server startup.
        addPreflightCheck(ReportingPreconditionsChecker.class);
    }
}
