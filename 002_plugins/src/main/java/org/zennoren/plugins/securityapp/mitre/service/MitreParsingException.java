package org.zennoren.plugins.securityapp.mitre.service;

/**
 * A tag or id that is not a MITRE ATT&CK tactic, technique or sub-technique.
 */
public class MitreParsingException extends Exception {
    public MitreParsingException(String message) {
        super(message);
    }
}
