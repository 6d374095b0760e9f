package org.zennoren.plugins.contentpacks.facade;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.searchfilters.model.SearchFilter;

/**
 * The data of a search-filter entity in a content pack: the filter without its id.
 */
@AutoValue
public abstract class SearchFilterEntity {
    private static final String FIELD_SEARCH_FILTER = "search_filter";

    @JsonProperty(FIELD_SEARCH_FILTER)
    public abstract SearchFilter searchFilter();

    @JsonCreator
    public static SearchFilterEntity create(@JsonProperty(FIELD_SEARCH_FILTER) SearchFilter searchFilter) {
        return new AutoValue_SearchFilterEntity(searchFilter);
    }
}
