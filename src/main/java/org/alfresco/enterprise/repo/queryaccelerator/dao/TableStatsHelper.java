/*
 * Estimates how many rows a query would select. It opens a connection from the data source and
 * hands the SQL to the explain class that matches the configured dialect. PostgreSQL, Oracle, SQL
 * Server and MySQL InnoDB dialects are handled; any other dialect, or a SQLException, yields -1.
 * The table-name variant first resolves the name against database metadata, then estimates "select
 * * from" that table.
 */
package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.alfresco.enterprise.repo.queryaccelerator.population.PopulateRqaTableWorker;
import org.alfresco.repo.domain.dialect.Dialect;
import org.alfresco.repo.domain.dialect.MySQLInnoDBDialect;
import org.alfresco.repo.domain.dialect.Oracle9Dialect;
import org.alfresco.repo.domain.dialect.PostgreSQLDialect;
import org.alfresco.repo.domain.dialect.SQLServerDialect;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Class that computes approximation of table row count
 *
 */
public class TableStatsHelper
{
    /**
     * Compares the given name case-insensitively with every table the JDBC metadata reports. It
     * returns the database's own spelling, or null when no table matches. A null input throws
     * NullPointerException.
     */
    public static class DbTableNameProvider
    {
        public static String provide(Connection conn, String maybeTableName) throws SQLException
        {
            DatabaseMetaData md = conn.getMetaData();
            try (ResultSet rs = md.getTables(null, null, "%", null))
            {
                while (rs.next())
                {
                    String tableName = rs.getString("TABLE_NAME");
                    if(maybeTableName.equalsIgnoreCase(tableName))
                    {
                        return tableName;
                    }
                }
            }
            return null;
        }
    }

    private static final Log LOGGER = LogFactory.getLog(PopulateRqaTableWorker.class);

    @Autowired
    private DataSource dataSource;
    @Autowired
    private Dialect dialect;

    public DataSource getDataSource()
    {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public Dialect getDialect()
    {
        return dialect;
    }

    public void setDialect(Dialect dialect)
    {
        this.dialect = dialect;
    }

    public long getApproximateTableRecord(String sqlStatement, Object... parameters)
    {

        try (Connection connection = dataSource.getConnection())
        {

            // The checks run in order and the first matching dialect type wins. A dialect that
            // matches none falls through to -1. The connection is closed when the try block exits.
            if (this.dialect instanceof PostgreSQLDialect)
            {
                return new PostgresExplainStatement(connection).explainAndGetSelectedRows(sqlStatement, parameters);
            }
            if (this.dialect instanceof Oracle9Dialect)
            {
                return new OracleExplainStatement(connection).explainAndGetSelectedRows(sqlStatement, parameters);
            }
            if (this.dialect instanceof SQLServerDialect)
            {
                return new SQLServerExplainStatement(connection).explainAndGetSelectedRows(sqlStatement, parameters);
            }

            if (this.dialect instanceof MySQLInnoDBDialect)
            {
                return new MySQLExplainStatement(connection).explainAndGetSelectedRows(sqlStatement, parameters);
            }

        } catch (SQLException ex)
        {
            // The exception is logged and swallowed, so callers only ever see -1.
            LOGGER.warn("Unexpected exception while approximating DB table row count", ex);
        }
        return -1;
    }

    public long getApproximateTableRecordThroughTableName(String tableName)
    {


        try (Connection connection = dataSource.getConnection())
        {
                // Only a name found in the metadata is concatenated into the SQL, in the
                // database's spelling. For example, "NODE" resolves to "node" if that table
                // exists.
                String safeTableName = DbTableNameProvider.provide(connection, tableName);
                if(safeTableName != null)
                {
                    // Opens a second connection from the data source while the first one is still
                    // held.
                    return getApproximateTableRecord("select * from " + safeTableName);
                }
        } catch (SQLException ex)
        {
            LOGGER.warn("Unexpected exception while approximating DB table row count", ex);
        }
        return -1;
    }



}
