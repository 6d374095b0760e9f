package org.zennoren.plugins.securityapp.mitre.service;

import org.zennoren.plugins.securityapp.mitre.MitreNode;

/**
 * The threat coverage of the active bundle as a tree from tactics to sub-techniques.
 */
public interface MitreStatusService {
    MitreNode status();
}
