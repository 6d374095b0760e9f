package org.zennoren.plugins.illuminate.lookup;

/**
 * A lookup table, cache or data adapter of a bundle clashes by name with an existing one.
 */
public class DuplicateEntityException extends Exception {
    public DuplicateEntityException(String message) {
        super(message);
    }
}
