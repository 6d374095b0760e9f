/*
 * Exposes process and build details as JAX-RS GET endpoints: commit properties as JSON, the
 * process id and version as plain text, and an info endpoint that gathers all three plus the JDBC
 * client's session id into one JSON map. When commit properties are unavailable, an error map is
 * returned in their place rather than a failure.
 */
package com.dravator.rest.resources;

import com.dravator.cli.CLIMetrics;
import com.dravator.jdbc.XGConnection;
import com.dravator.util.BuildInfo;
import com.dravator.util.CommitInfo;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.LinkedHashMap;
import java.util.Map;

@Path("")
public class InfoResource {
    @GET
    @Path("commit")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<Object, Object> getCommit() {
        return getCommitInfo();
    }

    @GET
    @Path("pid")
    @Produces(MediaType.TEXT_PLAIN)
    public long getPID() {
        return CLIMetrics.getPID();
    }

    @GET
    @Path("version")
    @Produces(MediaType.TEXT_PLAIN)
    public String getVersion() {
        // Falls back to "0.0" when the build version is absent.
        return BuildInfo.getVersion().orElse("0.0");
    }

    @GET
    @Path("info")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<Object, Object> getInfo() {
        // LinkedHashMap keeps insertion order, so the entries iterate as pid, version, commit,
        // client_session_id.
        final Map<Object, Object> rsp = new LinkedHashMap<>();
        rsp.put("pid", getPID());
        rsp.put("version", getVersion());
        rsp.put("commit", getCommitInfo());
        rsp.put("client_session_id", XGConnection.sessionID);
        return rsp;
    }

    /**
     * The cast only retypes the loaded properties. An empty Optional yields a fresh two-entry map
     * with error and error_description instead of null or an exception.
     */
    private Map<Object, Object> getCommitInfo() {
        return CommitInfo.getProperties()
                .map(p -> (Map<Object, Object>) p)
                .orElseGet(() -> {
                    final Map<Object, Object> p = new LinkedHashMap<>();
                    p.put("error", "generic_error");
                    p.put("error_description", "commit info could not be found");
                    return p;
                });
    }
}
