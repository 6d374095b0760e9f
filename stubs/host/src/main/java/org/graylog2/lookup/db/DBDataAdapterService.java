// Stand-in for the host's data adapter storage (in memory).
package org.graylog2.lookup.db;

import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Set;

import org.graylog2.lookup.dto.DataAdapterDto;

@Singleton
public class DBDataAdapterService extends InMemoryLookupEntities<DataAdapterDto> {
    public DBDataAdapterService() {
        super(DataAdapterDto::name, (dto, id) -> new DataAdapterDto(id, dto.title(), dto.description(), dto.name(), dto.config(), dto.scope()));
    }

    public Collection<DataAdapterDto> findByIds(Set<String> ids) {
        return entities.values().stream().filter(dto -> ids.contains(dto.id())).toList();
    }

    /** Tells the other nodes to reload these adapters; this host is the only node. */
    public void postBulkUpdate(Set<String> ids) {
    }
}
