package org.alfresco.enterprise.repo.queryaccelerator.sql;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;

/**
 * Concrete implementation of QuerySetSqlWriter for SQLServer database
 */
public class SQLServerQuerySetSqlWriter extends AbstractQuerySetSqlWriter
{
    public SQLServerQuerySetSqlWriter(QuerySetHelper helper)
    {
        super(helper);
    }

    @Override
    public QuerySetInfo write(File file, QuerySetDetails tableDetails)
    {
        String tableName = getTableName(tableDetails.getName(), tableDetails.getVersion());

        Map<TableColumn, QuerySetDetails.ColumnDetails> createdColumns = new LinkedHashMap<>();

        StringBuilder stringBuilder = new StringBuilder(500);

        // The three fixed columns come first and end with ", ". Each generated column fragment
        // must also end with a separator, since PRIMARY KEY is appended straight after.
        stringBuilder.append("CREATE TABLE ").append(tableName).append("(")
              .append("node_id NUMERIC(19,0) NOT NULL, owner_id NUMERIC(19,0), alf_type NUMERIC(19, 0), ");

        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getProperties(), this::addColumnFromProperty));
        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getAspects(), this::addColumnFromAspect));

        // IGNORE_DUP_KEY = ON makes SQL Server drop an insert whose node_id already exists, with a
        // warning, instead of failing the statement.
        stringBuilder.append("PRIMARY KEY (node_id)").append(" WITH (IGNORE_DUP_KEY = ON)); ");

        // Index statements follow the CREATE TABLE in the same string, each ended by "; ".
        addIndexes(stringBuilder, tableName, createdColumns);
        addCompositeIndexes(stringBuilder, tableName, tableDetails.getCompositeIndexes());

        writeToFile(file, stringBuilder.toString());

        // The returned info describes only the columns actually added to the table.
        return getQuerySetInfo(tableName, createdColumns);
    }

    /**
     * Creates indexes for the appropriate columns
     * 
     * @param sb - string builder to add create index statement to
     * @param tableName - table name to create index on - or based on
     * @param addedColumns - map of columns created in the table of which some may need indexes
     */
    private void addIndexes(StringBuilder sb, String tableName, Map<TableColumn, QuerySetDetails.ColumnDetails> addedColumns)
    {
        addedColumns.forEach((k, v) -> {
            if (v.getIsIndex())
            {
                // The index is named idx_<table>_<column>; table "t1" and column "c2" give
                // "idx_t1_c2".
                String columnName = k.columnName;
                sb.append("CREATE INDEX ").append("idx_").append(tableName).append("_").append(columnName).append(" ON ")
                    .append(tableName).append(" (").append(columnName).append("); ");
            }
        });
    }

    /**
     * Creates composite indexes
     * 
     * @param sb - string builder to add create index statement to
     * @param tableName - table to create index on
     * @param compositeIndexes - map of column sets that require composite indexes
     */
    private void addCompositeIndexes(StringBuilder sb, String tableName, Map<String,Set<String>> compositeIndexes)
    {
        compositeIndexes.forEach((k, v) -> {
            // Empty column sets are skipped, because CREATE INDEX with an empty column list is
            // invalid SQL.
            if (!v.isEmpty())
            {
                // The index name comes from the map key, not from the columns it covers.
                sb.append("CREATE INDEX ").append("idx_").append(tableName).append("_").append(k).append(" ON ")
                    .append(tableName).append(" (").append(String.join(",", getValidColumnNames(v))).append("); ");
            }
        });
    }
}
