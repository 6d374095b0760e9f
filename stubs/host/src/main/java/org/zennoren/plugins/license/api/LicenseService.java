// Stand-in for the host's licence service. The licence service can't be had here: it hands out no token.
package org.zennoren.plugins.license.api;

import jakarta.inject.Singleton;

import java.util.Optional;

@Singleton
public class LicenseService {
    public Optional<String> getToken(String licenseId) {
        return Optional.empty();
    }
}
