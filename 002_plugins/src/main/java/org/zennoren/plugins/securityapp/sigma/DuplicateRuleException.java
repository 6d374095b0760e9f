package org.zennoren.plugins.securityapp.sigma;

import org.graylog2.shared.utilities.StringUtils;

/**
 * A rule whose id another stored rule has.
 */
public class DuplicateRuleException extends RuntimeException {
    public DuplicateRuleException(String title, String id, Throwable cause) {
        super(StringUtils.f("A Sigma rule with the id [%s] already exists; rule [%s] was not saved.", id, title), cause);
    }
}
