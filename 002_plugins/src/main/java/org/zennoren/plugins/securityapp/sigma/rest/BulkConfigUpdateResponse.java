/*
 * Reports the outcome of a bulk configuration update through an AutoValue builder.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * How many rules a bulk configuration update changed, how many failed, and why.
 */
@AutoValue
public abstract class BulkConfigUpdateResponse {
    public abstract int successCount();

    public abstract int failureCount();

    public abstract List<String> errors();

    public static Builder builder() {
        return new AutoValue_BulkConfigUpdateResponse.Builder();
    }

    /**
     * No defaults: all three values must be set before build, including an empty error list when
     * nothing failed, or build throws.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder successCount(int successCount);

        public abstract Builder failureCount(int failureCount);

        public abstract Builder errors(List<String> errors);

        public abstract BulkConfigUpdateResponse build();
    }
}
