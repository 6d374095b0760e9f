// Stand-in for the host's licence manager. The licence service can't be had here: it always refuses.
package org.zennoren.plugins.license.api;

import jakarta.inject.Singleton;

import java.net.URI;
import java.util.List;
import java.util.Optional;

@Singleton
public class LicenseManager {
    public boolean hasValidLicense(URI subject) {
        return false;
    }

    public Optional<LicenseStatus> getLicenseStatus(URI subject) {
        return Optional.empty();
    }

    public Optional<String> getToken(URI subject) {
        return Optional.empty();
    }

    public List<License> getLicenses() {
        return List.of();
    }
}
