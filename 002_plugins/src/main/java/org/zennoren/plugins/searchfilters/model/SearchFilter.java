package org.zennoren.plugins.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.zennoren.plugins.contentpacks.facade.SearchFilterEntity;
import org.graylog2.contentpacks.EntityDescriptorIds;

/**
 * A stored filter that users add to searches. The "type" key names the kind of filter.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = SearchFilter.FIELD_TYPE)
@JsonSubTypes({@JsonSubTypes.Type(value = QueryStringSearchFilter.class, name = QueryStringSearchFilter.TYPE)})
public interface SearchFilter {
    String FIELD_TYPE = "type";
    String FIELD_ID = "id";
    String FIELD_TITLE = "title";

    String id();

    String title();

    /**
     * The filter as a content-pack entity: without its id, which the installing system assigns.
     */
    SearchFilterEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds);
}
