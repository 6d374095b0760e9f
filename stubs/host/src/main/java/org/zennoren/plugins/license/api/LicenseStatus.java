// Stand-in for the host's status of a licence (the licence stand-in never reports one).
package org.zennoren.plugins.license.api;

public interface LicenseStatus {
    License license();

    long trafficLimit();
}
