package org.zennoren.plugins.securityapp.mitre.service.coverage;

/**
 * Calculator of threat coverage, bound by the security app module while threat coverage is on.
 */
public interface CoverageCalculator {
}
