// Stand-in for the host's error raised when a user can't be provisioned from an authentication service.
package org.zennoren.security.authservice;

public class ProvisionException extends Exception {
    public ProvisionException(String message) {
        super(message);
    }
}
