/*
 * Holds one category value as an immutable AutoValue value, which Jackson reads through its
 * builder. DBCategoryService stores these in a collection whose unique index on the category field
 * keeps each value once.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An asset category known to the system; the categories of assets are collected here.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Category.Builder.class)
public abstract class Category {
    public static final String FIELD_CATEGORY = "category";

    /**
     * Null until inserted; stored as the ObjectId _id and read back as its hex string.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(FIELD_CATEGORY)
    public abstract String category();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Sets no defaults: build fails unless category is set, while id may stay null.
            return new AutoValue_Category.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(String category);

        public abstract Category build();
    }
}
