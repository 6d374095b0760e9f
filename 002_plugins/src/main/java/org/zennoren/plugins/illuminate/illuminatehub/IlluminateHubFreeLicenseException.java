package org.zennoren.plugins.illuminate.illuminatehub;

/**
 * A valid license exists, but it is a free one, which does not give access to the content hub.
 */
public class IlluminateHubFreeLicenseException extends IlluminateHubClientException {
    public IlluminateHubFreeLicenseException(String message) {
        super(message);
    }
}
