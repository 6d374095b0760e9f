package org.zennoren.plugins.illuminate.installation;

/**
 * Some spotlight packs' content packs failed to install; the message lists each of them.
 */
public class SpotlightPackInstallationException extends RuntimeException {
    public SpotlightPackInstallationException(String message) {
        super(message);
    }
}
