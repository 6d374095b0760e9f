package org.zennoren.plugins.files;

/**
 * A stored file could not be changed.
 */
public class FileOperationException extends Exception {
    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
