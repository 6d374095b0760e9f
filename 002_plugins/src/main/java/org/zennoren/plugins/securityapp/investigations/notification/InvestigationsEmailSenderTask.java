package org.zennoren.plugins.securityapp.investigations.notification;

import jakarta.inject.Inject;

/**
 * Task that sends investigation e-mails, built by its assisted-injection factory.
 */
public class InvestigationsEmailSenderTask {
    @Inject
    public InvestigationsEmailSenderTask() {
    }

    public interface Factory {
        InvestigationsEmailSenderTask create();
    }
}
