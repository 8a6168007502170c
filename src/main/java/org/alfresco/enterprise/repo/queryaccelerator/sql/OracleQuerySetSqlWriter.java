/*
 * Generates Oracle DDL for a query set table and writes it to the given file. A CREATE TABLE
 * statement holds the fixed node_id, owner_id and alf_type NUMBER(19,0) columns, the property and
 * aspect columns added by the base class, and the primary key. It is followed by a separate CREATE
 * INDEX statement for each indexed column and each non-empty composite index, each ending in "; "
 * and a line separator. Trailing whitespace is trimmed before writing, and a QuerySetInfo
 * describing the created columns is returned.
 */
package org.alfresco.enterprise.repo.queryaccelerator.sql;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;

public class OracleQuerySetSqlWriter extends AbstractQuerySetSqlWriter
{

    public OracleQuerySetSqlWriter(QuerySetHelper helper)
    {
        super(helper);
    }

    /**
     * This is the host platform's separator, so the line endings in the generated file depend on
     * the operating system it runs on.
     */
    private final String NEW_LINES = System.lineSeparator();

    @Override
    public QuerySetInfo write(File file, QuerySetDetails tableDetails)
    {
        String tableName = getTableName(tableDetails.getName(), tableDetails.getVersion());

        Map<TableColumn, QuerySetDetails.ColumnDetails> createdColumns = new LinkedHashMap<>();

        StringBuilder stringBuilder = new StringBuilder(500);
        stringBuilder.append("CREATE TABLE ")
                .append(tableName)
                .append("(")
                .append("node_id NUMBER(19,0) NOT NULL, owner_id NUMBER(19,0), alf_type NUMBER(19,0), ");

        // addColumns appends ", " after every column, so the column list always ends with a comma
        // ahead of the PRIMARY KEY clause; an empty property set appends nothing.
        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getProperties(), this::addColumnFromProperty));

        createdColumns.putAll(addColumns(stringBuilder, tableDetails.getAspects(), this::addColumnFromAspect));

        stringBuilder.append("PRIMARY KEY (node_id)")
                .append("); ");
        // Starts each index statement on its own line after the CREATE TABLE statement.
        stringBuilder.append(NEW_LINES);
        addIndexes(stringBuilder, tableName, createdColumns);

        addCompositeIndexes(stringBuilder, tableName, tableDetails.getCompositeIndexes());

        // Remove the trailing whitespace and new lines at the end of the statements
        trim(stringBuilder);

        // Write statements to file
        writeToFile(file, stringBuilder.toString());

        return getQuerySetInfo(tableName, createdColumns);
    }

    /**
     * Drops trailing whitespace but keeps at least one character. For example, "...(cm_name); "
     * followed by a line separator becomes "...(cm_name);".
     */
    private void trim(StringBuilder sb)
    {
        while (sb.length() > 1 && Character.isWhitespace(sb.charAt(sb.length() - 1)))
        {
            sb.setLength(sb.length() - 1);
        }
    }

    private void addIndexes(StringBuilder sb, String tableName, Map<TableColumn, QuerySetDetails.ColumnDetails> addedColumns)
    {
        addedColumns.forEach((k, v) -> {
            // Only columns flagged as indexed get a single-column index named
            // idx_<table>_<column>.
            if (v.getIsIndex())
            {
                String columnName = k.columnName;

                sb.append("CREATE INDEX ").append("idx_").append(tableName).append("_").append(columnName).append(" ON ")
                        .append(tableName)
                        .append(" (")
                        .append(columnName)
                        .append("); ").append(NEW_LINES);
            }
        });
    }

    private void addCompositeIndexes(StringBuilder sb, String tableName, Map<String, Set<String>> compositeIndexes)
    {
        compositeIndexes.forEach((k, v) -> {
            // Empty composite sets are skipped so no statement has an empty column list. The index
            // name uses the map key unchanged, while the listed columns have ':' replaced by '_'.
            if (!v.isEmpty())
            {
                sb.append("CREATE INDEX ").append("idx_").append(tableName).append("_").append(k).append(" ON ")
                        .append(tableName)
                        .append(" (")
                        // Helper method to get the column name from prop e.g. {"cm:name", "cm:owner"} -> cm_name,cm_owner
                        .append(String.join(",", getValidColumnNames(v)))
                        .append("); ").append(NEW_LINES);
            }
        });
    }
}
