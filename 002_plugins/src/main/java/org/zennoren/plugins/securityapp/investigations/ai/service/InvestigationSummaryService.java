package org.zennoren.plugins.securityapp.investigations.ai.service;

/**
 * AI summaries of investigations, bound by the investigations module when AI reports are on.
 */
public interface InvestigationSummaryService {
}
