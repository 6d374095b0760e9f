// Stand-in for the host's licence subjects.
package org.zennoren.plugins.license.api;

import java.net.URI;

public final class LicenseConstants {
    public static final URI LICENSE_ENTERPRISE_URI = URI.create("/license/enterprise");
    public static final URI LICENSE_SECURITY_URI = URI.create("/license/security");

    private LicenseConstants() {
    }
}
