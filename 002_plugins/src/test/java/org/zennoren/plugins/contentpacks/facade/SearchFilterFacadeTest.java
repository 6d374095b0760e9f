/*
 * Integration test of the content-pack facade for search filters on a freshly started host. It
 * saves two query-string filters, exports one as a content-pack entity, and installs that entity
 * as a new native filter. It then checks the copy, loading, the excerpts and deletion. The facade
 * is fetched from the host's map of facades by model type and cast to the search-filter type.
 */
package org.zennoren.plugins.contentpacks.facade;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.graylog2.contentpacks.EntityDescriptorIds;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.contentpacks.model.ModelTypes;
import org.graylog2.contentpacks.model.entities.Entity;
import org.graylog2.contentpacks.model.entities.EntityDescriptor;
import org.graylog2.contentpacks.model.entities.EntityExcerpt;
import org.graylog2.contentpacks.model.entities.NativeEntity;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.searchfilters.db.SearchFilterService;
import org.zennoren.plugins.searchfilters.model.QueryStringSearchFilter;
import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SearchFilterFacadeTest {
    @Test
    @SuppressWarnings("unchecked")
    void exportsAndInstallsSearchFiltersAndListsTheirExcerpts() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        try (HostStart host = HostStart.start(settings)) {
            // The anonymous TypeLiteral keeps the full generic map type, so Guice can look up the
            // bound map of facades.
            final var facades = host.injector().getInstance(Key.get(new TypeLiteral<Map<ModelType, EntityFacade<?>>>() {}));
            final var facade = (EntityFacade<SearchFilter>) facades.get(ModelTypes.SEARCH_FILTER_V1);
            final SearchFilterService service = host.injector().getInstance(SearchFilterService.class);
            final SearchFilter stored = service.save(QueryStringSearchFilter.builder().title("Errors").queryString("level:3").build());
            // A title of a single space exercises the excerpt fallback checked below, where the
            // query string is used as the title.
            final SearchFilter untitled = service.save(QueryStringSearchFilter.builder().title(" ").queryString("source:fw").build());

            final EntityDescriptor descriptor = EntityDescriptor.create(ModelId.of(stored.id()), ModelTypes.SEARCH_FILTER_V1);
            final Entity entity = facade.exportEntity(descriptor, EntityDescriptorIds.of(descriptor)).orElseThrow();
            final NativeEntity<SearchFilter> created = facade.createNativeEntity(entity, Map.of(), Map.of(), "admin");

            final SearchFilter copy = created.entity();
            assertNotEquals(stored.id(), copy.id());
            // Installing creates a new stored filter that equals the original except for its id.
            assertEquals(((QueryStringSearchFilter) stored).toBuilder().id(copy.id()).build(), copy);
            assertEquals("Errors", created.descriptor().title());
            // The descriptor links the installed filter back to the exported entity's id.
            assertEquals(entity.id(), created.descriptor().contentPackEntityId());
            assertEquals(copy, facade.loadNativeEntity(created.descriptor()).orElseThrow().entity());

            assertEquals("source:fw", facade.createExcerpt(untitled).title());
            final Set<EntityExcerpt> excerpts = facade.listEntityExcerpts();
            // Three excerpts: the two filters saved above plus the installed copy.
            assertEquals(3, excerpts.size());
            assertTrue(excerpts.contains(facade.createExcerpt(stored)));

            // delete removes the installed copy from the filter service's storage.
            facade.delete(copy);
            assertTrue(service.get(copy.id()).isEmpty());
        }
    }
}
