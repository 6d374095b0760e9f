// Stand-in for the host's scheduler job endpoints: each call asks the job resource handlers that the plug-ins register.
package org.zennoren.stubs.host;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.rest.JobResourceHandler;
import org.zennoren.scheduler.rest.JobTriggerDetails;
import org.zennoren.security.UserContext;

@Path("/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
public class SchedulerJobsResource {
    private final Set<JobResourceHandler> handlers;

    public SchedulerJobsResource(Set<JobResourceHandler> handlers) {
        this.handlers = handlers;
    }

    /** A trigger with what its handler tells of it. */
    public record Job(@JsonProperty("trigger") JobTriggerDto trigger, @JsonProperty("details") JobTriggerDetails details) {
        static Job of(JobResourceHandler handler, JobTriggerDto trigger) {
            return new Job(trigger, handler.getTriggerDetails(trigger));
        }
    }

    @GET
    public List<Job> list(@Context UserContext user) {
        return handlers.stream()
                .flatMap(handler -> handler.listAllJobs(user).stream().map(trigger -> Job.of(handler, trigger)))
                .toList();
    }

    @GET
    @Path("/{id}")
    public Job get(@Context UserContext user, @PathParam("id") String id) {
        return first(handler -> handler.getJob(user, id).map(trigger -> Job.of(handler, trigger)), id);
    }

    @DELETE
    @Path("/{id}")
    public Job cancel(@Context UserContext user, @PathParam("id") String id) {
        return first(handler -> handler.cancelJob(user, id).map(trigger -> Job.of(handler, trigger)), id);
    }

    /** Removes a finished job from the list; one that isn't finished stays ({@code "acknowledged": 0}). */
    @POST
    @Path("/{id}/acknowledge")
    public Map<String, Integer> acknowledge(@Context UserContext user, @PathParam("id") String id) {
        get(user, id);
        return Map.of("acknowledged", handlers.stream().mapToInt(handler -> handler.acknowledgeJob(user, id)).sum());
    }

    private Job first(Function<JobResourceHandler, Optional<Job>> call, String id) {
        return handlers.stream().map(call).flatMap(Optional::stream).findFirst()
                .orElseThrow(() -> new NotFoundException("Job <" + id + "> not found"));
    }
}
