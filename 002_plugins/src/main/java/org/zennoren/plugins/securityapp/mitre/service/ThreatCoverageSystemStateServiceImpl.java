/*
 * Implements the threat coverage system state interface with no members.
 */
package org.zennoren.plugins.securityapp.mitre.service;

public class ThreatCoverageSystemStateServiceImpl implements ThreatCoverageSystemStateService {
}
