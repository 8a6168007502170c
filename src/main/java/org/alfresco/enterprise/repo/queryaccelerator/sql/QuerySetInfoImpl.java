/*
 * Holds an immutable description of one query set: its table name, an ordered map from QName to
 * column Property, the property and aspect QName sets, and a status. All constructors funnel into
 * the five-argument one, which copies the given collections into Guava immutable ones, so later
 * changes to the caller's collections do not show here. The copy constructor rebuilds an instance
 * with the same contents and a new status. Equality and hashing look only at table name and
 * status.
 */
package org.alfresco.enterprise.repo.queryaccelerator.sql;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.service.namespace.QName;

/**
 * A bean to hold information about a QuerySet
 */
public class QuerySetInfoImpl implements QuerySetInfo, Serializable
{
    private static final long serialVersionUID = 2401123902942339334L;

    private final String tableName;
    private final Map<QName,Property> columns;
    private final Set<QName> properties;
    private final Set<QName> aspects;
    private final QuerySetStatus status;

    public QuerySetInfoImpl(String tableName, LinkedHashMap<QName, Property> columnsNames, Set<QName> properties,
            Set<QName> aspects)
    {
        // A query set built from raw parts starts in NEW status.
        this(tableName, columnsNames, properties, aspects, QuerySetStatus.NEW);
    }

    public QuerySetInfoImpl(QuerySetInfo that, QuerySetStatus status)
    {
        // Used to move an existing query set to another status, for example NEW to LIVE, while
        // keeping its table and columns.
        this(that.getTableName(),
             new LinkedHashMap<>(that.getAllColumns()),
             that.getProperties(),
             that.getAspects(),
             status);
    }

    public QuerySetInfoImpl(String tableName, LinkedHashMap<QName, Property> columnsNames, Set<QName> properties,
            Set<QName> aspects, QuerySetStatus status)
    {
        this.tableName = tableName;
        // ImmutableMap.copyOf keeps the LinkedHashMap's insertion order, so column order is
        // preserved; Guava throws NullPointerException on null keys or values.
        this.columns = ImmutableMap.copyOf(columnsNames);
        this.properties = ImmutableSet.copyOf(properties);
        this.aspects = ImmutableSet.copyOf(aspects);
        this.status = status;
    }

    @Override
    public String getTableName()
    {
        return this.tableName;
    }

    @Override
    public String getColumnName(QName qname)
    {
        // Returns null when the QName has no column in this query set.
        Property property = this.columns.get(qname);
        return property == null ? null : property.name;
    }

    @Override
    public Class<?> getColumnType(QName qname)
    {
        Property property = this.columns.get(qname);
        return property == null ? null : property.type;
    }

    @Override
    public Map<QName, Property> getAllColumns()
    {
        return this.columns;
    }

    @Override
    public Set<QName> getAspects()
    {
        return aspects;
    }

    @Override
    public Set<QName> getProperties()
    {
        return properties;
    }

    @Override
    public QuerySetStatus getStatus()
    {
        return status;
    }

    @Override
    public boolean isLive()
    {
        return status.equals(QuerySetStatus.LIVE);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(!(obj instanceof QuerySetInfoImpl))
        {
            return false;
        }

        QuerySetInfoImpl that = (QuerySetInfoImpl) obj;

        // Column, property and aspect contents are ignored, so two instances with the same table
        // and status are equal even if their columns differ; hashCode uses the same two fields to
        // stay consistent.
        return (Objects.equals(getTableName(), that.getTableName()) && getStatus() == that.getStatus());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getTableName(), getStatus());
    }
}
