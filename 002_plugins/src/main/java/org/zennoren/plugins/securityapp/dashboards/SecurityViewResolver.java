package org.zennoren.plugins.securityapp.dashboards;

import org.zennoren.plugins.views.search.views.ViewResolver;

/**
 * Resolver of the security app's views, registered by the security app module under its name.
 */
public class SecurityViewResolver implements ViewResolver {
    public static final String NAME = "security";
}
