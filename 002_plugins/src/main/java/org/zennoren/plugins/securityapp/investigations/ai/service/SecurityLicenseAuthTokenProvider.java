/*
 * Turns the installed security license into a bearer token for the AI proxy. It picks a license
 * whose subject is "/license/security" and asks `LicenseService` for that license's token.
 * `NotAuthorizedException` is thrown when there is no such license or no token for it.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotAuthorizedException;

import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.LicenseService;

public class SecurityLicenseAuthTokenProvider {
    private final LicenseManager licenseManager;
    private final LicenseService licenseService;

    @Inject
    public SecurityLicenseAuthTokenProvider(LicenseManager licenseManager,
                                            LicenseService licenseService) {
        this.licenseManager = licenseManager;
        this.licenseService = licenseService;
    }

    public String getAuthToken() {
        // If several licenses share the subject, `findAny` may pick any of them; the others are
        // not tried when the picked one has no token.
        return licenseManager.getLicenses().stream()
                .filter(l -> l.subject().equals("/license/security"))
                .findAny()
                .flatMap(l -> licenseService.getToken(l.id()))
                .orElseThrow(() -> new NotAuthorizedException("License needed."));
    }
}
