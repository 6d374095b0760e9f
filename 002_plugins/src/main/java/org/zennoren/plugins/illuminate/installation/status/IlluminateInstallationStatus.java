/*
 * Holds the installation status as an immutable AutoValue object that Jackson reads and writes
 * under snake_case keys, with two nested value types: ProgressStep for each step of a running
 * install and PreviousInstall for the last finished one. Each type is deserialized through its
 * builder, whose create() factory is Jackson's entry point, so fields absent from the JSON keep
 * the defaults create() sets and unknown fields are ignored. IlluminateInstallationStatusFactory
 * fills in a fresh in-progress status with pending steps. IlluminateInstallerService falls back to
 * builder().build(), which by these defaults is idle with an empty step list.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * The state of the Illuminate installation: whether one is running, the progress of its steps,
 * and the outcome of the last one that finished.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = IlluminateInstallationStatus.Builder.class)
public abstract class IlluminateInstallationStatus {
    /**
     * JSON keys shared by the getters and the builder setters, so the two sides can't drift apart;
     * the nested types write their keys inline instead.
     */
    private static final String FIELD_ILLUMINATE_VERSION = "illuminate_version";
    private static final String FIELD_INSTALL_IN_PROGRESS = "install_in_progress";
    private static final String FIELD_INSTALL_PROGRESS = "install_progress";
    private static final String FIELD_PREVIOUS_INSTALL = "previous_install";

    /**
     * Nullable because neither create() nor the idle status built by IlluminateInstallerService
     * sets a version.
     */
    @Nullable
    @JsonProperty(FIELD_ILLUMINATE_VERSION)
    public abstract String illuminateVersion();

    @JsonProperty(FIELD_INSTALL_IN_PROGRESS)
    public abstract boolean installInProgress();

    /**
     * Defaults to an empty list, but the setter accepts null, so readers must still handle a null
     * list, for example from JSON holding an explicit null for install_progress.
     */
    @Nullable
    @JsonProperty(FIELD_INSTALL_PROGRESS)
    public abstract List<ProgressStep> installProgress();

    /**
     * Stays null unless set, since create() gives it no default.
     */
    @Nullable
    @JsonProperty(FIELD_PREVIOUS_INSTALL)
    public abstract PreviousInstall previousInstall();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Copies the current values into a builder, which lets one field, such as installInProgress,
     * be changed without restating the rest.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Every parsed status starts from these defaults, so a JSON object with no fields yields
         * installInProgress false and an empty step list.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_IlluminateInstallationStatus.Builder().installInProgress(false).installProgress(List.of());
        }

        @JsonProperty(FIELD_ILLUMINATE_VERSION)
        public abstract Builder illuminateVersion(@Nullable String illuminateVersion);

        @JsonProperty(FIELD_INSTALL_IN_PROGRESS)
        public abstract Builder installInProgress(boolean installInProgress);

        @JsonProperty(FIELD_INSTALL_PROGRESS)
        public abstract Builder installProgress(@Nullable List<ProgressStep> installProgress);

        @JsonProperty(FIELD_PREVIOUS_INSTALL)
        public abstract Builder previousInstall(@Nullable PreviousInstall previousInstall);

        public abstract IlluminateInstallationStatus build();
    }

    /**
     * One step of a running installation.
     */
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = ProgressStep.Builder.class)
    public abstract static class ProgressStep {
        /**
         * Jackson writes these by constant name, so renaming one breaks statuses already written.
         * The constants are listed in the order IlluminateInstallationStatusFactory adds them, and
         * it adds each at most once.
         */
        public enum Step {
            PAUSE_PROCESSING,
            FLUSH_OUTPUT_BUFFER,
            ACTIVATE_BUNDLE,
            INSTALL_INDICES,
            ROTATING_INDICES,
            INSTALL_SPOTLIGHTS,
            RESTART_ILLUMINATE_PROCESSOR,
            RESUME_MESSAGE_PROCESSING
        }

        @JsonProperty("step")
        public abstract Step step();

        @JsonProperty("install_in_progress")
        public abstract boolean installInProgress();

        @JsonProperty("successful")
        public abstract boolean successful();

        @JsonProperty("complete")
        public abstract boolean complete();

        public static Builder builder() {
            return Builder.create();
        }

        public abstract Builder toBuilder();

        @AutoValue.Builder
        public abstract static class Builder {
            /**
             * All three flags are primitives, which AutoValue's build() requires to be set, so
             * these false defaults let a step be built or parsed from its step alone; step has no
             * default, and build() fails without it.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_IlluminateInstallationStatus_ProgressStep.Builder()
                        .installInProgress(false).successful(false).complete(false);
            }

            @JsonProperty("step")
            public abstract Builder step(Step step);

            @JsonProperty("install_in_progress")
            public abstract Builder installInProgress(boolean installInProgress);

            @JsonProperty("successful")
            public abstract Builder successful(boolean successful);

            @JsonProperty("complete")
            public abstract Builder complete(boolean complete);

            public abstract ProgressStep build();
        }
    }

    /**
     * The outcome of the last finished installation.
     */
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = PreviousInstall.Builder.class)
    public abstract static class PreviousInstall {
        @JsonProperty("illuminate_version")
        public abstract String illuminateVersion();

        /**
         * A Joda DateTime, so the ObjectMapper that reads or writes this must be able to handle
         * Joda types.
         */
        @JsonProperty("installed_at")
        public abstract DateTime installedAt();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        @JsonProperty("successful")
        public abstract boolean successful();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder {
            /**
             * Sets no defaults, so all five properties, including the boolean, must be given
             * before build(), which otherwise throws IllegalStateException; JSON missing any of
             * them fails to parse.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_IlluminateInstallationStatus_PreviousInstall.Builder();
            }

            @JsonProperty("illuminate_version")
            public abstract Builder illuminateVersion(String illuminateVersion);

            @JsonProperty("installed_at")
            public abstract Builder installedAt(DateTime installedAt);

            @JsonProperty("title")
            public abstract Builder title(String title);

            @JsonProperty("description")
            public abstract Builder description(String description);

            @JsonProperty("successful")
            public abstract Builder successful(boolean successful);

            public abstract PreviousInstall build();
        }
    }
}
