package org.zennoren.plugins.securityapp.sigma.query;

/**
 * A rule's detection that can't be turned into a search query.
 */
public class SigmaQueryCreationException extends Exception {
    public SigmaQueryCreationException(String message) {
        super(message);
    }
}
