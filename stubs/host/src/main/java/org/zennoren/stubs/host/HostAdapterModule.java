// Stand-in for the host's bindings of its adapters to outside systems (e.g. the search cluster), loaded through ServiceLoader.
package org.zennoren.stubs.host;

import com.google.inject.AbstractModule;

public abstract class HostAdapterModule extends AbstractModule {
}
