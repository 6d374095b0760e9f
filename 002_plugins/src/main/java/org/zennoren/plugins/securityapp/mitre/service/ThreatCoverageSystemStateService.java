package org.zennoren.plugins.securityapp.mitre.service;

/**
 * System state of threat coverage, bound by the security app module while threat coverage is on.
 */
public interface ThreatCoverageSystemStateService {
}
