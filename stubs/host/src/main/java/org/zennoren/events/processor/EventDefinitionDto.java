// Stand-in for the host's stored event definition: what an event processor looks for, how often, and whom it notifies.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.EventNotificationSettings;

/**
 * Reading a definition ignores every stored property not named here, such as the field_spec and
 * storage that the host's definitions carry. DBEventDefinitionService replaces the whole document
 * on save, so a definition read and saved back through it loses those properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record EventDefinitionDto(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("remediation_steps") @Nullable String remediationSteps,
                                 @JsonProperty("config")
                                 @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
                                 EventProcessorConfig config,
                                 @JsonProperty("alert") boolean alert,
                                 @JsonProperty("priority") int priority,
                                 @JsonProperty("key_spec") List<String> keySpec,
                                 @JsonProperty("notification_settings") EventNotificationSettings notificationSettings,
                                 @JsonProperty("notifications") List<EventNotificationHandler.Config> notifications)
        implements EventDefinition {
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).remediationSteps(remediationSteps)
                .config(config).alert(alert).priority(priority).keySpec(keySpec)
                .notificationSettings(notificationSettings).notifications(notifications);
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String remediationSteps;
        private EventProcessorConfig config;
        private boolean alert;
        private int priority;
        private List<String> keySpec = List.of();
        private EventNotificationSettings notificationSettings;
        private List<EventNotificationHandler.Config> notifications = List.of();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder remediationSteps(String remediationSteps) {
            this.remediationSteps = remediationSteps;
            return this;
        }

        public Builder config(EventProcessorConfig config) {
            this.config = config;
            return this;
        }

        public Builder alert(boolean alert) {
            this.alert = alert;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder keySpec(List<String> keySpec) {
            this.keySpec = keySpec;
            return this;
        }

        public Builder notificationSettings(EventNotificationSettings notificationSettings) {
            this.notificationSettings = notificationSettings;
            return this;
        }

        public Builder notifications(List<EventNotificationHandler.Config> notifications) {
            this.notifications = notifications;
            return this;
        }

        public EventDefinitionDto build() {
            return new EventDefinitionDto(id, title, description, remediationSteps, config, alert, priority,
                    List.copyOf(keySpec), notificationSettings, List.copyOf(notifications));
        }
    }
}
