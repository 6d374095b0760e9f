/*
 * Immutable AutoValue response listing rule-validation errors per file: the outer value holds a
 * list of FileErrors, and each FileErrors pairs one file name with its error messages. Both levels
 * are built only through their generated builders.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * The files of a zip of rules that are no valid rules, each with its errors.
 */
@AutoValue
public abstract class SigmaRuleZipValidationResponse {
    public abstract List<FileErrors> errors();

    /**
     * Returns the AutoValue-generated builder. build() throws IllegalStateException if errors was
     * never set, because AutoValue requires every non-nullable property.
     */
    public static Builder builder() {
        return new AutoValue_SigmaRuleZipValidationResponse.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder errors(List<FileErrors> errors);

        public abstract SigmaRuleZipValidationResponse build();
    }

    /**
     * One entry per failing file, holding its name and all the error messages found for it.
     */
    @AutoValue
    public abstract static class FileErrors {
        public abstract String fileName();

        public abstract List<String> errors();

        public static Builder builder() {
            return new AutoValue_SigmaRuleZipValidationResponse_FileErrors.Builder();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            public abstract Builder fileName(String fileName);

            public abstract Builder errors(List<String> errors);

            public abstract FileErrors build();
        }
    }
}
