// Stand-in for the host's description of a trigger on the job endpoints.
package org.zennoren.scheduler.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

public record JobTriggerDetails(@JsonProperty("info") String info,
                                @JsonProperty("description") String description,
                                @JsonProperty("system_job_name") String systemJobName,
                                @JsonProperty("is_cancelable") boolean isCancelable) {
    public static JobTriggerDetails create(String info, String description, String systemJobName, boolean isCancelable) {
        return new JobTriggerDetails(info, description, systemJobName, isCancelable);
    }
}
