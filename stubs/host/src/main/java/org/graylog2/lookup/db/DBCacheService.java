// Stand-in for the host's lookup cache storage (in memory).
package org.graylog2.lookup.db;

import jakarta.inject.Singleton;

import java.util.Set;

import org.graylog2.lookup.dto.CacheDto;

@Singleton
public class DBCacheService extends InMemoryLookupEntities<CacheDto> {
    public DBCacheService() {
        super(CacheDto::name, (dto, id) -> new CacheDto(id, dto.title(), dto.description(), dto.name(), dto.config(), dto.scope()));
    }

    /** Tells the other nodes to reload these caches; this host is the only node. */
    public void postBulkUpdate(Set<String> ids) {
    }
}
