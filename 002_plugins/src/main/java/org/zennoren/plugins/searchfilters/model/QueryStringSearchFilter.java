package org.zennoren.plugins.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.contentpacks.facade.SearchFilterEntity;
import org.graylog2.contentpacks.EntityDescriptorIds;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A search filter given as a query string. The title is optional.
 */
@AutoValue
@JsonTypeName(QueryStringSearchFilter.TYPE)
@JsonDeserialize(builder = QueryStringSearchFilter.Builder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class QueryStringSearchFilter implements SearchFilter {
    public static final String TYPE = "query_string";
    public static final String FIELD_QUERY_STRING = "query_string";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    @Override
    public abstract String id();

    @Nullable
    @JsonProperty(FIELD_TITLE)
    @Override
    public abstract String title();

    @JsonProperty(FIELD_QUERY_STRING)
    public abstract String queryString();

    public abstract Builder toBuilder();

    public static Builder builder() {
        return Builder.create();
    }

    @Override
    public SearchFilterEntity toContentPackEntity(EntityDescriptorIds entityDescriptorIds) {
        return SearchFilterEntity.create(toBuilder().id(null).build());
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_QueryStringSearchFilter.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(@Nullable String title);

        @JsonProperty(FIELD_QUERY_STRING)
        public abstract Builder queryString(String queryString);

        public abstract QueryStringSearchFilter build();
    }
}
