package org.zennoren.plugins.securityapp.investigations.ai.request;

/**
 * Body of a request for an AI investigation report.
 */
public record InvestigationReportRequest() {
}
