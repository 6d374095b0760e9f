package org.zennoren.plugins.securityapp.investigations.searchtype;

/**
 * Search type listing investigations, registered as a JSON subtype by the investigations module.
 */
public class InvestigationsList {
}
