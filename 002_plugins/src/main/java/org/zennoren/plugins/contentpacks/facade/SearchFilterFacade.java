/*
 * Moves search filters into and out of content packs. exportEntity reads a stored filter by id and
 * wraps its content-pack form, converted to JSON, in a version-1 entity. createNativeEntity does
 * the reverse: it turns the entity's JSON back into a SearchFilterEntity and saves the filter that
 * it carries. loadNativeEntity, delete and listEntityExcerpts work directly against
 * SearchFilterService. Excerpts take their title from the filter's title or, failing that, from
 * its query string.
 */
package org.zennoren.plugins.contentpacks.facade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.QueryStringSearchFilter;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.constraints.GraylogVersionConstraint;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.EntityV1;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import org.graylog2.contentpacks.model.entities.references.ValueReference;
import org.graylog2.plugin.Version;
import org.graylog2.plugin.indexer.searches.timeranges.InvalidRangeParametersException;

public class SearchFilterFacade implements EntityFacade<SearchFilter> {
    /**
     * Model type stamped on exported and created entities; createExcerpt names
     * ModelTypes.SEARCH_FILTER_V1 directly, which is the same value.
     */
    public static final ModelType TYPE_V1 =  ModelTypes.SEARCH_FILTER_V1;

    private final ObjectMapper objectMapper;
    private final SearchFilterService searchFilterService;

    @Inject
    public SearchFilterFacade(ObjectMapper objectMapper,
                              SearchFilterService searchFilterService) {
        this.objectMapper = objectMapper;
        this.searchFilterService = searchFilterService;
    }

    @Override
    public Optional<Entity> exportEntity(EntityDescriptor entityDescriptor, EntityDescriptorIds entityDescriptorIds) {
        final ModelId modelId = entityDescriptor.id();
        // Returns an empty Optional when no filter is stored under the descriptor's id, so nothing
        // is exported for it.
        return searchFilterService.get(modelId.id())
                .map(searchFilter -> {
                    // The descriptor ids are handed to the filter so its content-pack form is
                    // built against them before Jackson converts it to a JsonNode.
                    final JsonNode data = objectMapper.convertValue(searchFilter.toContentPackEntity(entityDescriptorIds), JsonNode.class);
                    return EntityV1.builder()
                            .id(ModelId.of(entityDescriptorIds.getOrThrow(searchFilter.id(), TYPE_V1)))
                            .type(TYPE_V1)
                            .data(data)
                            .constraints(ImmutableSet.of(GraylogVersionConstraint.of(Version.from(6,0,1))))
                            .build();
                });
    }

    @Override
    public NativeEntity<SearchFilter> createNativeEntity(Entity entity, Map<String, ValueReference> parameters, Map<EntityDescriptor, Object> nativeEntities, String username) throws InvalidRangeParametersException {
        // Only EntityV1 carries the data in the shape read below; any other Entity subtype is
        // rejected.
        if (!(entity instanceof EntityV1)) {
            throw new IllegalArgumentException("Unsupported entity version: " + entity.getClass());
        }
        final SearchFilterEntity searchFilterEntity = objectMapper.convertValue(((EntityV1) entity).data(), SearchFilterEntity.class);
        // The filter returned by save supplies the stored id and title used for the native entity.
        SearchFilter savedSearchFilter = searchFilterService.save(searchFilterEntity.searchFilter());
        String title = savedSearchFilter.title();
        // A null title becomes an empty string before it is passed to NativeEntity.create.
        title = title == null ? "" : title;
        // Links the content-pack entity id to the newly stored filter id.
        return NativeEntity.create(entity.id(), savedSearchFilter.id(), TYPE_V1, title, savedSearchFilter);
    }

    @Override
    public Optional<NativeEntity<SearchFilter>> loadNativeEntity(NativeEntityDescriptor nativeEntityDescriptor) {
        final ModelId modelId = nativeEntityDescriptor.id();
        return searchFilterService.get(modelId.id())
                .map(entry -> NativeEntity.create(nativeEntityDescriptor, entry));
    }

    @Override
    public void delete(SearchFilter nativeEntity) {
        searchFilterService.delete(nativeEntity.id());

    }

    @Override
    public EntityExcerpt createExcerpt(SearchFilter searchFilter) {
        EntityExcerpt.Builder b = EntityExcerpt.builder()
                .id(ModelId.of(searchFilter.id()))
                .type(ModelTypes.SEARCH_FILTER_V1);
        // A blank title falls through. For example, a QueryStringSearchFilter with title "  " and
        // query "source:web" gets the excerpt title "source:web". A blank title on any other
        // filter type leaves the excerpt without a title.
        if(searchFilter.title() != null && !searchFilter.title().isBlank()){
            b = b.title(searchFilter.title());
        } else if (searchFilter instanceof QueryStringSearchFilter queryFilter) {
            b = b.title(queryFilter.queryString());
        }
        return b.build();
    }

    public Set<EntityExcerpt> listEntityExcerpts() {
        // The predicate accepts every filter; collecting to a Set drops excerpts that compare
        // equal.
        return searchFilterService.getAll(sf -> true).stream()
                .map(this::createExcerpt)
                .collect(Collectors.toSet());
    }
}
