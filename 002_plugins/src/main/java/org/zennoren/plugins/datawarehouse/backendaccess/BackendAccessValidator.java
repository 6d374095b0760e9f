package org.zennoren.plugins.datawarehouse.backendaccess;

/**
 * Checks that this node, and every other node, can use a backend's storage.
 */
public interface BackendAccessValidator {
    void testAccess() throws BackendAccessException;
}
