// Stand-in for the host's type of resolvers of views that plug-ins keep themselves, registered by name.
package org.zennoren.plugins.views.search.views;

public interface ViewResolver {
}
