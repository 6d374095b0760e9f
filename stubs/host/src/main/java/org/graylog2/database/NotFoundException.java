// Stand-in for the host's exception for a stored entity that does not exist.
package org.graylog2.database;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
