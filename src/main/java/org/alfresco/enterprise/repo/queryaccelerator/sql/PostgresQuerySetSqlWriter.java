/*
 * Generates PostgreSQL DDL for a query set table and writes it to the given file. The CREATE TABLE
 * statement holds the fixed node_id, owner_id and alf_type INT8 columns, the property and aspect
 * columns from the base class, and the primary key. It is followed by a CREATE INDEX statement for
 * each indexed column and each non-empty composite index. All statements stay on one line
 * separated by "; ", with no trimming, and a QuerySetInfo for the created columns is returned.
 */
package org.alfresco.enterprise.repo.queryaccelerator.sql;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;

public class PostgresQuerySetSqlWriter extends AbstractQuerySetSqlWriter
{
    public PostgresQuerySetSqlWriter(QuerySetHelper helper)
    {
        super(helper);
    }

    @Override
    public QuerySetInfo write(File file, QuerySetDetails tableDetails)
    {
        String tableName = getTableName(tableDetails.getName(), tableDetails.getVersion());

        Map<TableColumn, QuerySetDetails.ColumnDetails> createdColumns = new LinkedHashMap<>();

        StringBuilder stringBuilder = new StringBuilder(500);
        stringBuilder.append("CREATE TABLE ")
                .append(tableName)
                .append("(")
                .append("node_id INT8 NOT NULL, owner_id INT8, alf_type INT8, ");

        // Each column added is followed by ", ", so the list ends with a comma just before PRIMARY
        // KEY.
        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getProperties(), this::addColumnFromProperty));

        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getAspects(), this::addColumnFromAspect));

        // Closing and terminating the table here lets the index statements follow on the same line
        // as separate statements.
        stringBuilder.append("PRIMARY KEY (node_id)")
                .append("); ");

        addIndexes(stringBuilder, tableName, createdColumns);

        addCompositeIndexes(stringBuilder, tableName, tableDetails.getCompositeIndexes());

        writeToFile(file, stringBuilder.toString());

        return getQuerySetInfo(tableName, createdColumns);
    }

    private void addIndexes(StringBuilder sb, String tableName, Map<TableColumn, QuerySetDetails.ColumnDetails> addedColumns)
    {
        addedColumns.forEach((k, v) -> {
            if (v.getIsIndex())
            {
                String columnName = k.columnName;

                // Only columns flagged as indexed get an index, named idx_<table>_<column> and
                // built on that single column.
                sb.append("CREATE INDEX ").append("idx_").append(tableName).append("_").append(columnName).append(" ON ")
                        .append(tableName)
                        .append(" (")
                        .append(columnName)
                        .append("); ");
            }
        });
    }

    private void addCompositeIndexes(StringBuilder sb, String tableName, Map<String, Set<String>> compositeIndexes)
    {
        compositeIndexes.forEach((k, v) -> {
            // Empty composite sets produce no statement. The index name takes the map key as is,
            // while the listed columns have ':' replaced by '_'.
            if (!v.isEmpty())
            {
                sb.append("CREATE INDEX ").append("idx_").append(tableName).append("_").append(k).append(" ON ")
                        .append(tableName)
                        .append(" (")
                        // Helper method to get the column name from prop e.g. {"cm:name", "cm:owner"} -> cm_name,cm_owner
                        .append(String.join(",", getValidColumnNames(v)))
                        .append("); ");
            }
        });
    }
}
