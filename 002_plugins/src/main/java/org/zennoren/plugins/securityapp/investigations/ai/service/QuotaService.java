package org.zennoren.plugins.securityapp.investigations.ai.service;

/**
 * Quota of AI reports, bound by the investigations module when AI reports are on.
 */
public class QuotaService {
}
