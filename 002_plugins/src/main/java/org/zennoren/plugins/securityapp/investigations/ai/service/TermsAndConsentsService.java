package org.zennoren.plugins.securityapp.investigations.ai.service;

/**
 * Acceptance of the AI terms, bound by the investigations module when AI reports are on.
 */
public class TermsAndConsentsService {
}
