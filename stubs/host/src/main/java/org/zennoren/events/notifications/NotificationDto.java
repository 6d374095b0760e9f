// Stand-in for the host's stored event notification (collection "event_notifications").
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonIgnoreProperties(ignoreUnknown = true)
public record NotificationDto(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                              @JsonProperty("title") String title) {
}
