/*
 * Holds one query set definition as a mutable bean for Jackson: a version, a name, property and
 * aspect columns that are each flagged as indexed or not, and named composite indexes that map to
 * sets of column names. The collection fields start as empty immutable sets and maps, so getters
 * never return null until a setter stores a null. The JSON setters build LinkedHashSet and
 * LinkedHashMap instances, so the column order from the input is kept. getName lowercases its
 * result, but equals, hashCode and toString use the stored name.
 */
package org.alfresco.enterprise.repo.queryaccelerator.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class represents the available information about a QuerySet in the form of
 * POJO (Plain Old Java Object).
 */
public class QuerySetDetails
{
    public enum ColumnType
    {
        PROPERTY, ASPECT
    }

    private Integer version;

    private String name;

    /**
     * Set.of() is immutable, so adding to a default set throws UnsupportedOperationException.
     * Setters store the given reference directly, replacing the default.
     */
    private Set<ColumnDetails> properties = Set.of();
    private Set<ColumnDetails> aspects = Set.of();

    /**
     * Additional indexes column sets
     */
    private Map<String, Set<String>> compositeIndexes = Map.of();

    /**
     * One column: its name plus whether it is indexed. Equality and hashing use both fields, so a
     * set can hold two entries with the same name if one is indexed and the other is not.
     */
    public static class ColumnDetails
    {
        private String name;

        private boolean isIndex;

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name;
        }
        
        /**
         * Bean naming turns getIsIndex and setIsIndex into a JSON property named isIndex.
         */
        public boolean getIsIndex()
        {
            return isIndex;
        }
        
        public void setIsIndex(boolean index)
        {
            this.isIndex = index;
        }       

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (!(obj instanceof ColumnDetails)) return false;
            ColumnDetails that = (ColumnDetails) obj;
            return isIndex == that.isIndex &&
                   Objects.equals(name, that.name);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(name, isIndex);
        }

        @Override
        public String toString()
        {
            return "ColumnDetails [name=" + name + ", index=" + isIndex + "]";
        }
    }

    public Integer getVersion()
    {
        return version;
    }

    public void setVersion(Integer version)
    {
        this.version = version;
    }

    public String getName()
    {
        // Lowercases with the default locale, so "MyQuerySet" is returned as "myqueryset". A null
        // name stays null.
        return name != null ? name.toLowerCase() : null;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Set<ColumnDetails> getProperties()
    {
        return this.properties;
    }

    /**
     * Jackson builds a LinkedHashSet here, so iteration follows the order of the columns in the
     * input document.
     */
    @JsonDeserialize(as = LinkedHashSet.class)
    public void setProperties(Set<ColumnDetails> props)
    {
        this.properties = props;
    }

    public Set<ColumnDetails> getAspects()
    {
        return this.aspects;
    }

    @JsonDeserialize(as = LinkedHashSet.class)
    public void setAspects(Set<ColumnDetails> aspects)
    {
        this.aspects = aspects;
    }

    /**
     * The map of index name to column set is read as a LinkedHashMap of LinkedHashSets, which
     * keeps the input order of both the indexes and their columns.
     */
    @JsonDeserialize(as = LinkedHashMap.class, contentAs = LinkedHashSet.class)
    public Map<String, Set<String>> getCompositeIndexes()
    {
        return this.compositeIndexes;
    }

    public void setCompositeIndexes(Map<String, Set<String>> compositeIndexes)
    {
        this.compositeIndexes = compositeIndexes;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (!(obj instanceof QuerySetDetails)) return false;
        QuerySetDetails that = (QuerySetDetails) obj;
        // Compares the raw name field, so "Docs" and "docs" are unequal here even though getName
        // returns "docs" for both.
        return Objects.equals(version, that.version) &&
               Objects.equals(name, that.name) &&
               Objects.equals(properties, that.properties) &&
               Objects.equals(aspects, that.aspects) &&
               Objects.equals(compositeIndexes, that.compositeIndexes);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(version, name, properties, aspects, compositeIndexes);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(500);
        sb.append("AcceleratedSearchTableDetails [version=").append(version)
          .append(", name=").append(name)
          .append(", properties=").append(this.properties)
          .append(", aspects=").append(this.aspects)
          .append(", compositeIndexes=").append(this.compositeIndexes)
          .append(']');
        return sb.toString();
    }
}
