/*
 * With the summary flag on, a search user built with true enables AI reports. A user built with
 * false is refused when disabling, and the setting stays on. The first user then switches it off,
 * and the cluster config shows each result.
 */
package org.zennoren.plugins.securityapp.investigations.ai.config;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings logic behind the licence check, called as the REST layer calls it.
 */
class AIConfigResourceTest {
    @Test
    void onlyAdminsSwitchAiReports() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("feature_flag." + InvestigationsModule.FEATURE_FLAG_INVESTIGATION_SUMMARY, "on");
        try (HostStart host = HostStart.start(settings)) {
            final AIConfigResource resource = host.injector().getInstance(AIConfigResource.class);
            // The second argument is true here and false for the refused user, and that is the
            // only difference between them.
            final SearchUser admin = new SearchUser("admin", true);

            resource.enableInvestigationsAIReport(admin);
            assertTrue(resource.aiClusterConfig().investigationsAiReportsEnabled());

            final PermissionException refused = assertThrows(PermissionException.class,
                    () -> resource.disableInvestigationsAIReport(new SearchUser("analyst", false)));
            assertEquals("Only administrator can disable/enable AI functionality", refused.getMessage());
            // The refused call must not have changed the stored setting.
            assertTrue(resource.aiClusterConfig().investigationsAiReportsEnabled());

            resource.disableInvestigationsAIReport(admin);
            assertFalse(resource.aiClusterConfig().investigationsAiReportsEnabled());
        }
    }
}
