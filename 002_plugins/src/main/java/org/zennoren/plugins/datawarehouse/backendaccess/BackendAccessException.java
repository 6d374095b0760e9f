package org.zennoren.plugins.datawarehouse.backendaccess;

/**
 * A backend's storage is missing, unreadable, unwritable or not shared by all nodes.
 */
public class BackendAccessException extends Exception {
    public BackendAccessException(String message) {
        super(message);
    }
}
