// Stand-in for the host's refusal of an action the user may not take.
package org.zennoren.plugins.views.search.errors;

public class PermissionException extends RuntimeException {
    public PermissionException(String message) {
        super(message);
    }
}
