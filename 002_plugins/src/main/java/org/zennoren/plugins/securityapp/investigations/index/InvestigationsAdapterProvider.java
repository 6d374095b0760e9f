/*
 * Supplies InvestigationsAdapter instances, building a new one on every get() call.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import jakarta.inject.Provider;

/**
 * Provides the {@link InvestigationsAdapter}.
 */
public class InvestigationsAdapterProvider implements Provider<InvestigationsAdapter> {
    @Override
    public InvestigationsAdapter get() {
        return new InvestigationsAdapter();
    }
}
