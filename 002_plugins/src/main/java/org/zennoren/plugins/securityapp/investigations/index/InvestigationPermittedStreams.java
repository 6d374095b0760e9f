package org.zennoren.plugins.securityapp.investigations.index;

import org.zennoren.plugins.views.search.rest.PermittedStreams;

/**
 * The permitted streams of searches, as bound by the investigations module.
 */
public class InvestigationPermittedStreams extends PermittedStreams {
}
