package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Contains the Dialect specific part of rows number estimate
 *
 */
public abstract class QueryExplainStatement
{
    /**
     * The caller owns the connection. The subclasses shown never close it.
     */
    protected Connection connection;

    public QueryExplainStatement(Connection connection)
    {
        this.connection = connection;
    }

    protected String prefixExplainKeyword(String query)
    {
        // Default form is "explain <query>". Oracle and PostgreSQL override it for their own
        // syntax.
        return String.format("explain %s", query);
    }

    /**
     * Returns the number of SELECTED rows
     * @param sqlStatement the query to run
     * @param parameters the query parameters
     * @return rows count
     * @throws SQLException
     */
    public abstract long explainAndGetSelectedRows(final String sqlStatement, final Object... parameters) throws SQLException;

}
