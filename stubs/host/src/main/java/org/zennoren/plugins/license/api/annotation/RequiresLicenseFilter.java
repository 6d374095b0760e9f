// Stand-in for the host's request filter of @RequiresLicense resources: refuses unless the licence manager holds a valid licence.
package org.zennoren.plugins.license.api.annotation;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Map;

import org.zennoren.plugins.license.api.LicenseManager;

public class RequiresLicenseFilter implements ContainerRequestFilter {
    private final LicenseManager licenseManager;
    private final RequiresLicense requiresLicense;

    public RequiresLicenseFilter(LicenseManager licenseManager, RequiresLicense requiresLicense) {
        this.licenseManager = licenseManager;
        this.requiresLicense = requiresLicense;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) {
        if (!licenseManager.hasValidLicense(URI.create(requiresLicense.subject()))) {
            requestContext.abortWith(Response.status(Response.Status.PAYMENT_REQUIRED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("type", "ApiError", "message", requiresLicense.message()))
                    .build());
        }
    }

    /** Puts the filter in front of each resource method whose method or class carries @RequiresLicense. */
    public static class Feature implements DynamicFeature {
        private final LicenseManager licenseManager;

        public Feature(LicenseManager licenseManager) {
            this.licenseManager = licenseManager;
        }

        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            RequiresLicense annotation = resourceInfo.getResourceMethod().getAnnotation(RequiresLicense.class);
            if (annotation == null) {
                annotation = resourceInfo.getResourceClass().getAnnotation(RequiresLicense.class);
            }
            if (annotation != null) {
                context.register(new RequiresLicenseFilter(licenseManager, annotation));
            }
        }
    }
}
