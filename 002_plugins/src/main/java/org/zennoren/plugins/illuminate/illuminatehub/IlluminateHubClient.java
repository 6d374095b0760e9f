package org.zennoren.plugins.illuminate.illuminatehub;

import java.io.InputStream;

import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndex;
import org.zennoren.plugins.illuminate.illuminatehub.rest.HubReleaseNotes;

/**
 * Reads the bundle index, bundle files and release notes from the content hub.
 */
public interface IlluminateHubClient {
    InputStream getBundle(String version);

    BundleIndex getIndex();

    HubReleaseNotes getReleaseNotes(String version);

    boolean hasValidLicense();
}
