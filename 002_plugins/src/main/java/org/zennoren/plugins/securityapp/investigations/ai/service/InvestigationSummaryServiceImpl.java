package org.zennoren.plugins.securityapp.investigations.ai.service;

/**
 * The {@link InvestigationSummaryService} bound by the investigations module.
 */
public class InvestigationSummaryServiceImpl implements InvestigationSummaryService {
}
