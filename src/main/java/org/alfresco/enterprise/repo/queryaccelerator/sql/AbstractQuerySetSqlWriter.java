package org.alfresco.enterprise.repo.queryaccelerator.sql;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetUtils;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.alfresco.repo.content.filestore.FileContentWriter;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.namespace.QName;

/**
 * Writes the SQL code to create a Query Accelerator (RQA) QuerySet table.
 * <p>
 * Note that a QuerySet is a table with nodes and specific fields:
 * - nodes: the table contains only nodes
 * - fields: the nodes have all the fields the table has defined. Thus if a node does not have the field, the field value is null.
 * <p>
 * The following columns are defined for the table:
 * - Node id (NOT NULL, primary key)
 * - Other default fields (NULLABLE):
 * -- owner id (owner_id)
 * -- node type (alf_type)
 * - Fields:
 * -- Property: a column of the SQL type matching the property data type (cm:created, cm:name, custom properties, etc)
 * -- Aspect: a boolean column for each aspect (cm:auditable, etc)
 */
public abstract class AbstractQuerySetSqlWriter implements QuerySetSqlWriter
{
    /**
     * Used to look up property and aspect definitions and to map Java classes to SQL column types.
     */
    protected final QuerySetHelper helper;

    public AbstractQuerySetSqlWriter(QuerySetHelper helper)
    {
        this.helper = helper;
    }

    protected void writeToFile(File file, String content)
    {
        ContentWriter writer = new FileContentWriter(file);
        writer.putContent(content);
    }

    /**
     * Given a query set name and version, returns the name of the SQL table
     *
     * @param querySetName the query set name
     * @param version the query set version
     * @return the database table name
     */
    protected String getTableName(String querySetName, int version)
    {
        // The name depends on both the query set name and the version, so each version is written
        // as its own table.
        return QuerySetUtils.getSqlTableName(querySetName, version);
    }

    /**
     * Given a property/aspect prefixed name (the colon character is not allowed in an SQL statement) e.g. cm:owner, will return a valid sql column name cm_owner
     */
    protected String getValidColumnName(String prefixedQName)
    {
        // Only colons are replaced. For example, "cm:owner" becomes "cm_owner", and every other
        // character is left as it is.
        return prefixedQName.replace(":", "_");
    }

    /**
     * Given a set of prefixed names (prop/aspect) return the SQL compatible column names
     *
     * @param prefixedQNames the prefixed names
     * @return a set of SQL compatible column names
     */
    protected Set<String> getValidColumnNames(Set<String> prefixedQNames)
    {
        // The LinkedHashSet keeps the input order, which sets the column order inside a composite
        // index. Names that are equal after conversion are kept once.
        return prefixedQNames.stream().map(this::getValidColumnName).
                collect(Collectors.toCollection(LinkedHashSet::new));
    }

    protected QuerySetInfo getQuerySetInfo(String tableName, Map<TableColumn, QuerySetDetails.ColumnDetails> createdColumns)
    {
        // The map follows the insertion order of createdColumns, so QuerySetInfo columns appear in
        // the order they were written to the SQL. A later column with the same property QName
        // overwrites the earlier entry.
        LinkedHashMap<QName, QuerySetInfo.Property> map = new LinkedHashMap<>(createdColumns.size());
        createdColumns.keySet().forEach(c -> map.put(c.propertyName, new QuerySetInfo.Property(c.columnName, c.propertyClass)));

        // The properties and aspects sets are unordered. Column order is carried only by the map.
        Set<QName> properties = createdColumns.keySet().stream()
                .filter(c -> QuerySetDetails.ColumnType.PROPERTY.equals(c.columnType))
                .map(c -> c.propertyName)
                .collect(Collectors.toSet());

        Set<QName> aspects = createdColumns.keySet().stream()
                .filter(c -> QuerySetDetails.ColumnType.ASPECT.equals(c.columnType))
                .map(c -> c.propertyName)
                .collect(Collectors.toSet());

        // Add all the column to an implementation of the QuerySetInfo
        return new QuerySetInfoImpl(tableName, map, properties, aspects);
    }

    /**
     * Appends a column definition for each of the given column details using the given function, followed by a separator.
     */
    protected Map<TableColumn, QuerySetDetails.ColumnDetails> addColumns(StringBuilder sb, Set<QuerySetDetails.ColumnDetails> columnDetails, BiFunction<StringBuilder, QuerySetDetails.ColumnDetails, TableColumn> function)
    {
        // A LinkedHashMap keeps the columns in the iteration order of columnDetails, which is the
        // order they were appended to the SQL.
        Map<TableColumn, QuerySetDetails.ColumnDetails> addedColumns = new LinkedHashMap<>(columnDetails.size());

        columnDetails.forEach((c) -> {
            TableColumn column = function.apply(sb, c);
            addedColumns.put(column, c);
            // The separator follows every column, including the last one, so the caller must
            // append another column or clause next. An empty set appends nothing.
            sb.append(", ");
        });

        // Return the created columns, each mapped to the details it was created from
        return addedColumns;
    }

    /**
     * Appends "<column_name> <sql_type>" for a property. The column name comes from the prefixed
     * name, while the returned TableColumn carries the full QName from the definition.
     */
    protected TableColumn addColumnFromProperty(StringBuilder sb, QuerySetDetails.ColumnDetails property)
    {
        // Get the definition from the prop name
        PropertyDefinition definition = helper.getPropertyDefinition(property.getName());

        // Get the column name and java data type
        String columnName = getValidColumnName(property.getName());
        Class<?> dataClass = helper.getPropertyClass(definition);
        String dataType = helper.getSqlType(dataClass);

        // Append the column details
        sb.append(columnName).append(" ").append(dataType);

        return new TableColumn(definition.getName(), dataClass, columnName, QuerySetDetails.ColumnType.PROPERTY);
    }

    protected TableColumn addColumnFromAspect(StringBuilder sb, QuerySetDetails.ColumnDetails aspect)
    {
        String prefixedName = aspect.getName();
        AspectDefinition definition = helper.getAspectDefinition(prefixedName);
        QName qname = definition.getName();

        String columnName = getValidColumnName(prefixedName);

        // An aspect is always a Boolean column, whatever the aspect defines.
        sb.append(columnName).append(" ").append(helper.getSqlType(Boolean.class));

        return new TableColumn(qname, Boolean.class, columnName, QuerySetDetails.ColumnType.ASPECT);
    }

    /**
     * Immutable class representing a column on the QuerySet table.
     * The correspondig prop has the given qname, persisted using the given class.
     */
    protected static class TableColumn
    {
        final QName propertyName;
        final Class<?> propertyClass;
        final String columnName;
        final QuerySetDetails.ColumnType columnType;

        private TableColumn(QName propertyName, Class<?> propertyClass, String columnName, QuerySetDetails.ColumnType columnType)
        {
            this.propertyName = propertyName;
            this.propertyClass = propertyClass;
            this.columnName = columnName;
            this.columnType = columnType;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TableColumn that = (TableColumn) o;
            return Objects.equals(propertyName, that.propertyName) && Objects.equals(propertyClass, that.propertyClass) && Objects.equals(columnName, that.columnName) && Objects.equals(columnType, that.columnType);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(propertyName, propertyClass, columnName, columnType);
        }
    }

}
