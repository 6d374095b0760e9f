package org.zennoren.plugins.securityapp.mitre.service;

/**
 * A MITRE id whose coverage can't be worked out, e.g. a technique without tactics in the lookup
 * table.
 */
public class MitreStatusException extends Exception {
    public MitreStatusException(String message) {
        super(message);
    }
}
