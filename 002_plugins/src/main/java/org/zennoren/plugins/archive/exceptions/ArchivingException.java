package org.zennoren.plugins.archive.exceptions;

/**
 * Raised when an archive can't be written or read back by its backend.
 */
public class ArchivingException extends Exception {
    public ArchivingException(String message) {
        super(message);
    }

    public ArchivingException(String message, Throwable cause) {
        super(message, cause);
    }
}
