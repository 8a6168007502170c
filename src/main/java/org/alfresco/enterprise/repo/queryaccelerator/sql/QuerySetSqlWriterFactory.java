package org.alfresco.enterprise.repo.queryaccelerator.sql;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetHelper;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.domain.dialect.Dialect;
import org.alfresco.repo.domain.dialect.MySQLClusterNDBDialect;
import org.alfresco.repo.domain.dialect.MySQLInnoDBDialect;
import org.alfresco.repo.domain.dialect.Oracle9Dialect;
import org.alfresco.repo.domain.dialect.PostgreSQLDialect;
import org.alfresco.repo.domain.dialect.SQLServerDialect;

/**
 * Factory for getting the appropriate query set sql writer to use depending on the database dialect
 */
public class QuerySetSqlWriterFactory
{
    /**
     * Returns appropriate query set sql writer depending on the database dialect
     * @param dialect - database dialect in use
     * @param helper - querySet helper
     * @return query set sql writer
     */
    public static QuerySetSqlWriter getSqlWriter(Dialect dialect, QuerySetHelper helper)
    {
        // instanceof also matches subclasses, so a dialect must be tested before any dialect it
        // extends. The NDB check has to stay ahead of the InnoDB check.
        if (dialect instanceof PostgreSQLDialect)
        {
            return new PostgresQuerySetSqlWriter(helper);
        }
        else if (dialect instanceof MySQLClusterNDBDialect)
        {
            throw new AlfrescoRuntimeException("MySQLClusterNDBDialect is not supported yet!");
        }
        else if (dialect instanceof MySQLInnoDBDialect)
        {
            return new MySQLInnoDBQuerySetSqlWriter(helper);
        }
        else if (dialect instanceof Oracle9Dialect)
        {
            return new OracleQuerySetSqlWriter(helper);
        }
        else if (dialect instanceof SQLServerDialect)
        {
            return new SQLServerQuerySetSqlWriter(helper);
        }
        else
        {
            // A null dialect also ends here, because instanceof is false for null.
            throw new AlfrescoRuntimeException("Unknown dialect");
        }
    }
}
