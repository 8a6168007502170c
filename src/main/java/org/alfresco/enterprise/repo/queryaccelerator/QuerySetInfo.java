/*
 * Describes one query set table: its name, a column name and Java type for each tracked property
 * QName, the tracked aspects and properties, and its lifecycle status. The nested Property pairs a
 * column name with its Java type.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.alfresco.service.namespace.QName;

public interface QuerySetInfo
{
    public String getTableName();
    
    public String getColumnName(QName qname);
    
    public Class<?> getColumnType(QName qname);
    
    public Map<QName, Property> getAllColumns();

    /** Retrieve the list of tracked aspects */
    public Set<QName> getAspects();

    /** Retrieve the list of tracked properties */
    public Set<QName> getProperties(); 

    public QuerySetStatus getStatus();

    public boolean isLive();
    
    /**
     * Immutable holder with public final fields, Serializable so it can travel inside stored or
     * serialized values.
     */
    public static class Property implements Serializable
    {
        private static final long serialVersionUID = 3425990384754789819L;
        public final String             name;
        public final Class<?>           type;

        public Property(String name, Class<?> type)
        {
            this.name = name;
            this.type = type;
        }
    }
}
