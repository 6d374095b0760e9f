/*
 * Jackson-mapped form of processing.json holding lists of lookup table, cache and data adapter
 * DTOs; a missing list becomes empty. The find methods scan their list linearly by id and return
 * the first match, so with duplicate ids the earlier entry wins. The validator uses them to
 * confirm that every table's cache and adapter exist.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;

/**
 * The processing file of a bundle: the lookup tables of its packs with their caches and data
 * adapters. Ids are the bundle's own; tables name their cache and adapter by these ids.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BundleProcessingContent {
    @JsonProperty("lookup_tables")
    public abstract List<LookupTableDto> lookupTables();

    @JsonProperty("caches")
    public abstract List<CacheDto> caches();

    @JsonProperty("data_adapters")
    public abstract List<DataAdapterDto> dataAdapters();

    public Optional<DataAdapterDto> findDataAdapter(String id) {
        // Objects.equals is used, so a null id matches only an adapter whose id is also null,
        // without throwing.
        return dataAdapters().stream().filter(adapter -> Objects.equals(adapter.id(), id)).findFirst();
    }

    public Optional<CacheDto> findCache(String id) {
        // Linear scan that returns the first cache with an equal id, or empty.
        return caches().stream().filter(cache -> Objects.equals(cache.id(), id)).findFirst();
    }

    @JsonCreator
    public static BundleProcessingContent create(@JsonProperty("lookup_tables") @Nullable List<LookupTableDto> lookupTables,
                                                 @JsonProperty("caches") @Nullable List<CacheDto> caches,
                                                 @JsonProperty("data_adapters") @Nullable List<DataAdapterDto> dataAdapters) {
        // Defaulting every list means callers can stream them without null checks; an empty
        // processing file yields three empty lists.
        return new AutoValue_BundleProcessingContent(Objects.requireNonNullElse(lookupTables, List.of()),
                Objects.requireNonNullElse(caches, List.of()), Objects.requireNonNullElse(dataAdapters, List.of()));
    }
}
