// Stand-in for the host's lookup table storage (in memory).
package org.graylog2.lookup.db;

import jakarta.inject.Singleton;

import java.util.Collection;
import java.util.Set;

import org.graylog2.lookup.dto.LookupTableDto;

@Singleton
public class DBLookupTableService extends InMemoryLookupEntities<LookupTableDto> {
    public DBLookupTableService() {
        super(LookupTableDto::name, (dto, id) -> new LookupTableDto(id, dto.title(), dto.description(), dto.name(),
                dto.cacheId(), dto.dataAdapterId(), dto.defaultSingleValueType(), dto.defaultSingleValue(),
                dto.defaultMultiValueType(), dto.defaultMultiValue(), dto.scope()));
    }

    public Collection<LookupTableDto> findByDataAdapterIds(Set<String> dataAdapterIds) {
        return entities.values().stream().filter(dto -> dataAdapterIds.contains(dto.dataAdapterId())).toList();
    }

    /** Tells the other nodes to reload these tables; this host is the only node. */
    public void postBulkUpdate(Collection<LookupTableDto> tables) {
    }
}
