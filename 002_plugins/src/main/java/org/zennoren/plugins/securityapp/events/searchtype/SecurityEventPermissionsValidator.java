package org.zennoren.plugins.securityapp.events.searchtype;

import org.zennoren.plugins.views.search.validation.SearchValidator;

/**
 * Permission check of searches over security events, registered by the security app module.
 */
public class SecurityEventPermissionsValidator implements SearchValidator {
}
