package org.zennoren.plugins.securityapp.investigations.searchtype;

import org.zennoren.plugins.views.search.validation.SearchValidator;

/**
 * Permission check of searches holding an {@link InvestigationsList}, registered by the
 * investigations module.
 */
public class InvestigationsListPermissionsValidator implements SearchValidator {
}
