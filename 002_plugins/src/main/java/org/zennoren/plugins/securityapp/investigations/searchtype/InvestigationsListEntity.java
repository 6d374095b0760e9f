package org.zennoren.plugins.securityapp.investigations.searchtype;

/**
 * Content-pack form of the {@link InvestigationsList} search type.
 */
public class InvestigationsListEntity {
}
