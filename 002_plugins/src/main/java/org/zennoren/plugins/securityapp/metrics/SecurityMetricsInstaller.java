package org.zennoren.plugins.securityapp.metrics;

/**
 * Installer of the security metrics, built eagerly by the security app module.
 */
public class SecurityMetricsInstaller {
}
