package org.zennoren.plugins.securityapp.investigations.ai.response;

/**
 * The AI proxy's answer to an investigation report request.
 */
public record InvestigationReportResponse() {
}
