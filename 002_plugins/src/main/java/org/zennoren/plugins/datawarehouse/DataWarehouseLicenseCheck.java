/*
 * Wraps the licence manager behind one yes-or-no check that other code can receive by injection.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;

import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;

/**
 * Whether the enterprise licence that data warehouse retrievals need is valid.
 */
public class DataWarehouseLicenseCheck {
    private final LicenseManager licenseManager;

    @Inject
    public DataWarehouseLicenseCheck(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public boolean isValid() {
        // Asks afresh on each call, so a licence that expires or is added shows up on the next
        // check.
        return licenseManager.hasValidLicense(LicenseConstants.LICENSE_ENTERPRISE_URI);
    }
}
