package org.zennoren.plugins.securityapp.investigations.index;

import org.graylog2.indexer.IndexTemplateProvider;

/**
 * Index template of the investigation messages, registered by the investigations module.
 */
public class InvestigationMessageIndexTemplateProvider implements IndexTemplateProvider {
}
