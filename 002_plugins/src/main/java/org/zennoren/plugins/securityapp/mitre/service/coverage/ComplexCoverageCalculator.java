/*
 * Implements CoverageCalculator without declaring any members of its own.
 */
package org.zennoren.plugins.securityapp.mitre.service.coverage;

public class ComplexCoverageCalculator implements CoverageCalculator {
}
