package org.zennoren.plugins.securityapp.sigma;

/**
 * A Sigma rule source that is no valid rule; the message lists what is wrong.
 */
public class SigmaRuleParsingException extends Exception {
    public SigmaRuleParsingException(String message) {
        super(message);
    }
}
