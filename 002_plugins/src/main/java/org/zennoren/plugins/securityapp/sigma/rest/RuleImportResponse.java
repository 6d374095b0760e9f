/*
 * An AutoValue result whose builder has no defaults, so successCount, failureCount and errors must
 * all be set before build.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * How many rules an import or upload created, how many failed, and why.
 */
@AutoValue
public abstract class RuleImportResponse {
    public abstract int successCount();

    public abstract int failureCount();

    public abstract List<String> errors();

    public static Builder builder() {
        return new AutoValue_RuleImportResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder successCount(int successCount);

        public abstract Builder failureCount(int failureCount);

        public abstract Builder errors(List<String> errors);

        /**
         * Throws if any of the three values was never set; pass an empty list when no rule failed.
         */
        public abstract RuleImportResponse build();
    }
}
