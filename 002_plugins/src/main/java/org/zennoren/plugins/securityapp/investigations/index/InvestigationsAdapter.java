package org.zennoren.plugins.securityapp.investigations.index;

/**
 * Access to the investigations' search backend, bound by the investigations module.
 */
public class InvestigationsAdapter {
}
