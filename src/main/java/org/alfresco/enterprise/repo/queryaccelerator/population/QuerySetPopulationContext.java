/*
 * Holds everything the population SQL is rendered from: the query set, a node-id window, the
 * ordered columns split into plain fields and aspects, and the owner, locale and store ids. The
 * public constructor covers all node ids and partitions the columns. withPagination derives a copy
 * limited to one window, and computeSQL renders the MyBatis statement with the context itself as
 * the parameter object. Column describes one target column, and aspects are marked by a sentinel
 * value type.
 */
package org.alfresco.enterprise.repo.queryaccelerator.population;

import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.service.namespace.QName;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;

public class QuerySetPopulationContext {
    
    private static final String MYBATIS_TEMPLATE = "alfresco.rqa.population.populate_querySet";
    
    private final QuerySetInfo querySet;
    private final long minNodeID;
    private final long maxNodeID;
    private final LinkedHashSet<Column> columns;
    private final LinkedHashSet<Column> columnsForFields;
    private final LinkedHashSet<Column> columnsForAspects;
    private final long ownerQnameID;
    private final long localeID;
    private final Long spacesStoreID;

    /**
     * ownerQnameID and localeID are unboxed into long fields, so passing null for either throws
     * NullPointerException here. spacesStoreID stays boxed until getSpacesStoreID is called.
     */
    public QuerySetPopulationContext(QuerySetInfo querySet, LinkedHashSet<Column> columns, Long ownerQnameID, Long localeID, Long spacesStoreID)
    {
        this.querySet = querySet;
        // The default window spans every node id; withPagination narrows it.
        this.minNodeID = 0;
        this.maxNodeID = Long.MAX_VALUE;
        this.ownerQnameID = ownerQnameID;
        this.localeID = localeID;
        this.spacesStoreID = spacesStoreID;
        // Each group keeps the input order, and columns is rebuilt as all fields followed by all
        // aspects. Example: input [a(field), b(aspect), c(field)] gives fields [a, c], aspects [b]
        // and columns [a, c, b].
        this.columnsForFields = columns.stream().filter(c -> !c.isAspect()).collect(Collectors.toCollection(LinkedHashSet<Column>::new));
        this.columnsForAspects = columns.stream().filter(c -> c.isAspect()).collect(Collectors.toCollection(LinkedHashSet<Column>::new));
        this.columns = new LinkedHashSet<Column>();
        this.columns.addAll(columnsForFields);
        this.columns.addAll(columnsForAspects);
    }

    /**
     * Used only by withPagination. It takes the already split column sets exactly as they are
     * passed in.
     */
    private QuerySetPopulationContext(QuerySetInfo querySet,
                                      long minNodeID,
                                      long maxNodeID,
                                      LinkedHashSet<Column> columns,
                                      LinkedHashSet<Column> columnsForFields,
                                      LinkedHashSet<Column> columnsForAspects,                                      
                                      long ownerQnameID,
                                      long localeID,
                                      Long spacesStoreID)
    {
        this.querySet = querySet;
        this.minNodeID = minNodeID;
        this.maxNodeID = maxNodeID;
        this.columns = columns;
        this.columnsForFields = columnsForFields;
        this.columnsForAspects = columnsForAspects;
        this.ownerQnameID = ownerQnameID;
        this.localeID = localeID;
        this.spacesStoreID = spacesStoreID;
    }

    @Override
    public String toString()
    {
        return "[querySet=" + querySet + ", minNodeID=" + minNodeID + ", maxNodeID=" + maxNodeID + ", columnsForFields="
                    + columnsForFields.toString() + ", columnsForAspects="+columnsForAspects.toString() + ", ownerQnameID=" + ownerQnameID + ", localeID=" + localeID + "]";
    }

    public QuerySetInfo getQuerySet()
    {
        return querySet;
    }

    public long getMinNodeID()
    {
        return minNodeID;
    }

    public long getMaxNodeID()
    {
        return maxNodeID;
    }

    public LinkedHashSet<Column> getColumns()
    {
        return columns;
    }

    public LinkedHashSet<Column> getColumnsForFields()
    {
        return columnsForFields;
    }

    public LinkedHashSet<Column> getColumnsForAspects()
    {
        return columnsForAspects;
    }
    
    public boolean isWithAspects()
    {
        return !columnsForAspects.isEmpty();
    }
    

    public long getOwnerQnameID()
    {
        return ownerQnameID;
    }

    public long getLocaleID()
    {
        return localeID;
    }

    /**
     * Unboxes the stored Long, so a context built with a null store id throws NullPointerException
     * here.
     */
    public long getSpacesStoreID()
    {
        return spacesStoreID;
    }

    public String myBatisTemplate()
    {
        return MYBATIS_TEMPLATE;
    }

    /**
     * Looks up the statement by its id and binds this object as the parameter, so the mapper reads
     * its getters. It returns the SQL text with placeholders rather than bound values.
     */
    public String computeSQL(SqlSessionTemplate template)
    {
        Configuration configuration = template.getConfiguration();
        MappedStatement ms = configuration.getMappedStatement(myBatisTemplate());
        BoundSql boundSql = ms.getBoundSql(this);
        return boundSql.getSql();
    }

    /**
     * Column overrides neither equals nor hashCode, so the sets that hold columns drop a duplicate
     * only when the same instance is added twice.
     */
    static class Column
    {
        public static final String TYPE_ASPECT = "type_aspect";

        private final String name;
        private final long qnameID;
        private final QName qname;
        private final String valueType;

        public static Column newField(String name, QName qname, long qnameID, String type)
        {
            return new Column(name, qname, qnameID, type);
        }

        public static Column newAspect(String name, QName qname, long qnameID)
        {
            return new Column(name, qname, qnameID, TYPE_ASPECT);
        }

        private Column(String name, QName qname, long qnameID, String type)
        {
            this.name = name;
            this.qnameID = qnameID;
            this.qname = qname;
            this.valueType = type;
        }

        /**
         * Any column whose value type equals TYPE_ASPECT counts as an aspect, including one
         * created through newField with that type.
         */
        public boolean isAspect()
        {
                return TYPE_ASPECT.equals(this.valueType);

        }

        public String getName()
        {
            return name;
        }

        public String getValueType()
        {
            return valueType;
        }

        public long getQnameID()
        {
            return qnameID;
        }
        
        public QName getQname()
        {
            return qname;
        }
        
        @Override
        public String toString()
        {
            return "[name=" + name + ", qnameID=" + qnameID + ", valueType=" + valueType + "]";
        }
    }

    /**
     * Returns a new context limited to one node-id range. The column sets are shared with this
     * instance, not copied.
     */
    public QuerySetPopulationContext withPagination(long newMinNodeID, long newMaxNodeID)
    {
        return new QuerySetPopulationContext(querySet, newMinNodeID, newMaxNodeID, columns, columnsForFields, columnsForAspects, ownerQnameID, localeID, spacesStoreID);
    }

}
