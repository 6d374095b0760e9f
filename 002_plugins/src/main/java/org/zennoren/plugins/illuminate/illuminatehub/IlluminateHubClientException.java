package org.zennoren.plugins.illuminate.illuminatehub;

/**
 * A failed request to the content hub, or a license that does not allow it.
 */
public class IlluminateHubClientException extends RuntimeException {
    public IlluminateHubClientException(String message) {
        super(message);
    }

    public IlluminateHubClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
