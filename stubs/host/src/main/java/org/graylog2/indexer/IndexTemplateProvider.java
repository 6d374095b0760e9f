// Stand-in for the host's type of index mapping templates that plug-ins register.
package org.graylog2.indexer;

public interface IndexTemplateProvider {
}
