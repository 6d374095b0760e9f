/*
 * Serves the REST endpoints under /datatiering/repositories for warm tier snapshot repositories:
 * listing them, listing file system paths, creating, updating, repairing and deleting them,
 * checking cluster readiness and deleting an index set's failed snapshots. Each endpoint hands the
 * real work to SnapshotsAdapter. Create, update and delete turn an ElasticsearchException into a
 * 400 response that carries the backend message. Delete first reads the stored index sets and
 * index set templates, and refuses while any hot-warm tiering config still names the repository.
 */
package org.zennoren.plugins.datatiering.repository.rest;

import com.codahale.metrics.annotation.Timed;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.inject.Inject;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.zennoren.plugins.datatiering.ClusterReadinessChecks;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.plugins.datatiering.repository.state.RepositoryState;
import org.graylog2.audit.jersey.AuditEvent;
import org.graylog2.datatiering.DataTieringConfig;
import org.graylog2.indexer.ElasticsearchException;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indexset.template.IndexSetTemplate;
import org.graylog2.indexer.indexset.template.IndexSetTemplateService;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;
import org.graylog2.shared.utilities.StringUtils;

@Api(value = "DataTiering/Repositories", description = "Warm tier repository management", tags = {"cloud"})
@Path("/datatiering/repositories")
@Produces(MediaType.APPLICATION_JSON)
@RequiresAuthentication
public class WarmTierRepositoryResource extends RestResource implements PluginRestResource {

    // Only SnapshotsAdapter talks to the repositories; the other three services are read to check
    // references and to look up index sets.
    private final SnapshotsAdapter snapshotsAdapter;
    private final IndexSetService indexSetService;
    private final IndexSetTemplateService indexSetTemplateService;
    private final IndexSetRegistry indexSetRegistry;

    @Inject
    public WarmTierRepositoryResource(SnapshotsAdapter snapshotsAdapter,
                                      IndexSetService indexSetService,
                                      IndexSetTemplateService indexSetTemplateService,
                                      IndexSetRegistry indexSetRegistry
    ) {
        this.snapshotsAdapter = snapshotsAdapter;
        this.indexSetService = indexSetService;
        this.indexSetTemplateService = indexSetTemplateService;
        this.indexSetRegistry = indexSetRegistry;
    }

    // Returns whatever state list the adapter reports, with no filtering or permission check
    // beyond authentication.
    @GET
    @ApiOperation("Get all warm tier repositories.")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RepositoryState> allRepositories() {
        return snapshotsAdapter.getRepositoryStates();
    }

    @GET
    @Path("fs-paths")
    @ApiOperation("Get all file system repository paths.")
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> allFsRepoPaths() {
        return snapshotsAdapter.fsRepositoryPaths();
    }

    // Create only: an existing repository name is rejected, so changes to a repository must go
    // through the PUT endpoint.
    @POST
    @ApiOperation("Create warm tier repository")
    @RequiresPermissions("indexsets:create")
    @AuditEvent(type = "data_tiering:repository:create")
    public Repository save(@ApiParam(name = "repository", required = true)
                           @NotNull
                           @Valid RepositoryRequest repositoryRequest
    ) {
        // The body is already required and validated by @NotNull and @Valid; this check adds a 400
        // for a body that arrives without a name.
        if (repositoryRequest.name() == null) {
            throw new BadRequestException("Field \"name\" cannot be null");
        }

        try {
            final Repository repository = repositoryRequest.toRepository();
            // The existence check runs before saving, so a duplicate name gets a 400 and never
            // reaches saveRepository.
            if (snapshotsAdapter.repositoryExists(repository.name())) {
                throw new BadRequestException(
                        StringUtils.f("Repository <%s> already exists!", repository.name())
                );
            }

            snapshotsAdapter.saveRepository(repository);

            return repository;
        } catch (ElasticsearchException e) {
            // Backend failures during conversion, lookup or save reach the client as a 400 with
            // the backend's message rather than a server error.
            throw new BadRequestException(e.getMessage());
        }
    }

    @PUT
    @Path("{name}")
    @ApiOperation("Update warm tier repository")
    @RequiresPermissions("indexsets:edit")
    @AuditEvent(type = "data_tiering:repository:update")
    public Repository update(@ApiParam(name = "repository", required = true)
                             @NotNull
                             @Valid RepositoryRequest repositoryRequest,
                             @ApiParam(name = "name", required = true)
                             @PathParam("name")
                             String name
    ) {
        try {
            // The path name picks the repository; an unknown name gives 404 before the body is
            // used at all.
            final Repository existingRepository = snapshotsAdapter.getRepository(name)
                    .orElseThrow(() -> new NotFoundException("Repository <" + name + "> not found!"));

            // The stored repository's name is passed into the conversion together with the
            // request.
            final Repository repository = repositoryRequest.toRepository(existingRepository.name());
            snapshotsAdapter.saveRepository(repository);
            return repository;
        } catch (ElasticsearchException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @PUT
    @Path("{name}/repair")
    @ApiOperation("Repair warm tier repository")
    @RequiresPermissions("indexsets:edit")
    @AuditEvent(type = "data_tiering:repository:repair")
    public void repair(@ApiParam(name = "name", required = true)
                       @PathParam("name")
                       String name
    ) {
        // Repair re-registers the stored definition: it is read first, because it must still be at
        // hand to save again after the delete below.
        final Optional<Repository> repository = snapshotsAdapter.getRepository(name);
        if (repository.isEmpty()) {
            throw new NotFoundException("Repository <" + name + "> not found!");
        }

        // Delete comes before save, so for a moment the repository is not registered; if the save
        // then fails, it stays that way.
        snapshotsAdapter.deleteRepository(repository.get().name());
        snapshotsAdapter.saveRepository(repository.get());
    }

    @DELETE
    @Path("{name}")
    @ApiOperation("Delete warm tier repository")
    @RequiresPermissions("indexsets:delete")
    @AuditEvent(type = "data_tiering:repository:delete")
    public void delete(@ApiParam(name = "name", required = true)
                       @PathParam("name")
                       String name
    ) {
        // Reference checks come before any backend call. For example, if index sets titled "A" and
        // "B" name the repository, the 400 message lists [A, B] and nothing is deleted.
        final List<String> indexSets = indexSetsContainsRepository(name);
        if (!indexSets.isEmpty()) {
            throw new BadRequestException("Repository <%s> is still used in the following index sets: %s!"
                    .formatted(name, indexSets));
        }
        // Templates are checked only after index sets pass, so an error reports at most one of the
        // two kinds of reference.
        final List<String> templates = templatesContainsRepository(name);
        if (!templates.isEmpty()) {
            throw new BadRequestException("Repository <%s> is still used in the following templates: %s!"
                    .formatted(name, templates));
        }

        try {
            // repositories in state ready may only be deleted when they are empty
            final Optional<RepositoryState> repositoryState = snapshotsAdapter.getRepositoryState(name);
            // An unknown repository gives 404, thrown after both reference checks have already
            // passed.
            if (repositoryState.isEmpty()) {
                throw new NotFoundException("Repository <" + name + "> not found!");
            }
            // Emptiness is checked only for a ready repository; one that is not ready is deleted
            // even if it still holds snapshots.
            if (repositoryState.get().ready() && !snapshotsAdapter.isRepositoryEmpty(name)) {
                throw new BadRequestException("Repository <" + name + "> is not empty!");
            }

            snapshotsAdapter.deleteRepository(name);
        } catch (ElasticsearchException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    @GET
    @Path("/readiness")
    @ApiOperation("Check if the search cluster is ready to handle warm indices")
    @Produces(MediaType.APPLICATION_JSON)
    public ClusterReadinessChecks getReadinessChecks() {
        return snapshotsAdapter.checkReadiness();
    }

    // Scans every stored index set config and returns the titles of those whose tiering config
    // points at the given repository.
    private List<String> indexSetsContainsRepository(String name) {
        return indexSetService.findAll().stream()
                .filter(indexSet -> useRepository(name, indexSet.dataTieringConfig()))
                .map(IndexSetConfig::title)
                .toList();
    }

    // Same scan as for index sets, but it reads the index set config embedded in each template.
    private List<String> templatesContainsRepository(String name) {
        return indexSetTemplateService.streamAll()
                .filter(template -> useRepository(name, template.indexSetConfig().dataTieringConfig()))
                .map(IndexSetTemplate::title)
                .toList();
    }

    // Only a HotWarmDataTieringConfig can name a warm repository; any other config type, or null,
    // counts as not using it. Objects.equals also covers a config with no repository name.
    private boolean useRepository(String repositoryName, DataTieringConfig dataTieringConfig) {
        if (dataTieringConfig instanceof HotWarmDataTieringConfig warmDataTieringConfig) {
            return Objects.equals(warmDataTieringConfig.warmTierRepositoryName(), repositoryName);
        }
        return false;
    }

    @DELETE
    @Path("/index_set/{id}/failed_snapshot")
    @Timed
    @ApiOperation("Delete failed snapshots for index set")
    @AuditEvent(type = "server:index_set:delete_failed_snapshot")
    @ApiResponses(value = {
            @ApiResponse(code = 403, message = "Unauthorized"),
            @ApiResponse(code = 404, message = "Index set not found")
    })
    public void deleteFailedSnapshot(@ApiParam(name = "id", required = true) @PathParam("id") String id) {
        // The permission is checked for this one index set id, not by a class-level annotation,
        // and before any lookup. The live IndexSet is fetched before its stored config, and each
        // missing one gives its own 404.
        checkPermission("indexsets:edit", id);
        snapshotsAdapter.deleteFailedSnapshot(indexSetRegistry.get(id)
                        .orElseThrow(() -> new NotFoundException("Failed to get index set <" + id + ">")),
                indexSetService.get(id)
                        .orElseThrow(() -> new NotFoundException("Failed to get config for index set <" + id + ">")));
    }

}
