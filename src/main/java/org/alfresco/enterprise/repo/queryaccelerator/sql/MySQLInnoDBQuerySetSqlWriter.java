package org.alfresco.enterprise.repo.queryaccelerator.sql;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;

/**
 * Writes a single CREATE TABLE statement in which every index is declared inline as a KEY clause,
 * followed by ENGINE=InnoDB.
 */
public class MySQLInnoDBQuerySetSqlWriter extends AbstractQuerySetSqlWriter
{
    public MySQLInnoDBQuerySetSqlWriter(QuerySetHelper helper)
    {
        super(helper);
    }

    @Override
    public QuerySetInfo write(File file, QuerySetDetails tableDetails)
    {
        // Each new field adds a new column to the table
        String tableName = getTableName(tableDetails.getName(), tableDetails.getVersion());

        Map<TableColumn, QuerySetDetails.ColumnDetails> createdColumns = new LinkedHashMap<>();

        StringBuilder stringBuilder = new StringBuilder(500);
        // The fixed columns each end with ", ", so property and aspect columns can be appended
        // directly after them.
        stringBuilder.append("CREATE TABLE ")
                .append(tableName)
                .append("(")
                .append("node_id BIGINT NOT NULL, owner_id BIGINT, alf_type BIGINT, ");

        // Append the properties, and returns the map with the created columns and their details.
        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getProperties(), this::addColumnFromProperty));

        // Append the aspects (boolean columns), and returns the map with the created columns and their details.
        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getAspects(), this::addColumnFromAspect));

        // Add primary key
        stringBuilder.append("PRIMARY KEY (node_id)");

        // Add table fields index
        addIndexes(stringBuilder, tableName, createdColumns);

        // Add table composite fields (user define)
        addCompositeIndexes(stringBuilder, tableName, tableDetails.getCompositeIndexes());

        // Add engine InnoDB
        stringBuilder.append(") ENGINE=InnoDB; ");

        writeToFile(file, stringBuilder.toString());

        return getQuerySetInfo(tableName, createdColumns);
    }

    /**
     * Create table indexes for a table for all the columns marked with isIndex=true
     *
     * @param sb           the StringBuilder where we append the create table clause.
     * @param tableName    table name needed to name the index e.g. idx_<tableName>_
     * @param addedColumns created columns during the table creation
     */
    private void addIndexes(StringBuilder sb, String tableName, Map<TableColumn, QuerySetDetails.ColumnDetails> addedColumns)
    {
        // Only columns marked as indexed produce a KEY clause. Aspect columns and properties
        // without a definition get no length suffix.
        addedColumns.forEach((k, v) -> {
            if (v.getIsIndex())
            {
                String columnName = k.columnName;
                QuerySetDetails.ColumnType columnType = k.columnType;
                String columnNameAndModifier = columnName;
                // For each field marked as an index we append a SQL index statement e.g. KEY idx_<tablename>_<columnname>.
                // KEY can be used instead of INDEX (synonym)
                // MySQL InnoDb does not support text index, we can specify only the length as a workaround, we set to an arbitrary number 42.
                if (QuerySetDetails.ColumnType.PROPERTY.equals(columnType))
                {
                    PropertyDefinition definition = helper.getPropertyDefinition(v.getName());
                    if (definition != null)
                    {
                        // Based on the data type decide what is the field modifier (42) in the SQL index statement (KEY <indexname> (<fieldname>(42)))
                        String dataType = helper.getPropertyDataType(definition);
                        columnNameAndModifier = columnNameAndModifier + dataTypeModifier(dataType);
                    }
                }

                // For example, table "t" with a text column "cm_name" gives ", KEY idx_t_cm_name
                // (cm_name(42)) ".
                sb.append(", KEY ").append("idx_").append(tableName).append("_").append(columnName)
                        .append(" (")
                        .append(columnNameAndModifier)
                        .append(") ");
            }
        });
    }

    /**
     * Return the field modifier for SQL index statement, based on the field data type.
     * E.g.
     * For text type fields the SQL statement is index name (field modifier).
     *
     * @param dataType the sql field data type.
     * @return fleld modifier.
     */
    private String dataTypeModifier(String dataType)
    {
        // Only an exact match on "text" gets the "(42)" suffix. Every other data type gets an
        // empty string, so the column is indexed in full.
        String modifier = "";
        // MySQL InnoDb does not support text index, we can specify only the length as a workaround
        if (dataType.equals("text"))
        {
            // Set an arbitrary length to deactivate the error
            modifier = "(42)";
        }

        return modifier;
    }

    private void addCompositeIndexes(StringBuilder sb, String tableName, Map<String, Set<String>> compositeIndexes)
    {
        compositeIndexes.forEach((k, v) -> {
            if (!v.isEmpty())
            {
                // The composite index key is used as given in the index name. Here the separator
                // is ",KEY" with no space, unlike addIndexes.
                sb.append(",KEY ").append("idx_").append(tableName).append("_").append(k).append(" (")
                        .append(String.join(",", getValidColumnNamesAndTypeModifiers(v)))
                        .append(") ");
            }
        });
    }

    /**
     * For example, {"cm:name", "cm:auditable"} gives "cm_name(42)" and "cm_auditable" when cm:name
     * has the text data type. The LinkedHashSet keeps the given column order.
     */
    private Set<String> getValidColumnNamesAndTypeModifiers(Set<String> columnNames)
    {
        // Create a new set of unique strings.
        Set<String> validColumnNamesAndTypeModifiers = new LinkedHashSet<>(columnNames.size());

        // For each column name we get the data type and based on this we discover the field modifier (e.g. myfieldname(42))
        for (String columnName : columnNames)
        {
            PropertyDefinition definition = helper.getPropertyDefinition(columnName);
            // Convert the prop name, we have aspects (boolean type) e.g. cm:auditable that does not have a PropertyDefinition.
            // If there is no PropertyDefinition (assumed to be an aspect) we just use the converted name,
            // and we postpone errors until the sql statement will be executed later.
            String columnNameAndModifier = getValidColumnName(columnName);
            if (definition != null)
            {
                // Get the field data type and based on this the field modifier
                String dataType = helper.getPropertyDataType(definition);
                columnNameAndModifier = columnNameAndModifier + dataTypeModifier(dataType);
            }

            validColumnNamesAndTypeModifiers.add(columnNameAndModifier);
        }

        return validColumnNamesAndTypeModifiers;
    }
}
