/*
 * Holds one column of a table row as a column name, a value and a Java type, all in final fields.
 * The helper code builds these, and the data service passes them as a set to the DAO insert and
 * update calls. A HashSet of them keeps one entry per distinct triple.
 */
package org.alfresco.enterprise.repo.queryaccelerator.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * Definition of a RQA column and its value.
 */
public class RqaColumnValue
{
    private final String columnName;
    private final Serializable value;
    private final Class<?> type;

    /**
     * Name and type must be non-null. The value may be null, as when a configured property is
     * absent from the node's property map.
     */
    public RqaColumnValue(String columnName, Serializable propertyValue, Class<?> clazz)
    {
        if (columnName == null)
        {
            throw new IllegalArgumentException("Column name cannot be null");
        }
        if (clazz == null)
        {
            throw new IllegalArgumentException("Type cannot be null");
        }
        this.columnName = columnName;
        value = propertyValue;
        type = clazz;
    }

    public String getColumnName()
    {
        return this.columnName;
    }

    public Object getColumnValue()
    {
        return this.value;
    }

    public Class<?> getColumnType()
    {
        return this.type;
    }

    /**
     * Simple class name in upper case, e.g. Long.class gives "LONG" and Boolean.class gives
     * "BOOLEAN".
     */
    public String getColumnTypeName()
    {
        return type.getSimpleName().toUpperCase();
    }

    /**
     * Compares the same three fields that hashCode hashes, so the two stay consistent for set
     * membership.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RqaColumnValue that = (RqaColumnValue) o;
        return Objects.equals(columnName, that.columnName)
            && Objects.equals(type, that.type)
            && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(columnName, value, type);
    }

    @Override
    public String toString()
    {
        return "RqaColumnValue{" +
               "columnName='" + columnName + '\'' +
               ", value=" + value +
               ", type=" + type +
               '}';
    }
}
