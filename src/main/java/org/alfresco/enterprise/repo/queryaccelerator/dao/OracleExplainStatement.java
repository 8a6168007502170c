package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Concrete class for the Oracle DB
 *
 */
public class OracleExplainStatement extends QueryExplainStatement
{
    //ID that will be associated with the explain plan so we can retrieve it later
    private final String statementId;

    public OracleExplainStatement(Connection connection)
    {
        super(connection);
        this.statementId = genStatementId();
    }

    /**
     * Keeps the last group of a random UUID, which is 12 hex characters. Each instance then writes
     * and reads its own PLAN_TABLE rows.
     */
    private static String genStatementId()
    {
        String uuid = UUID.randomUUID().toString();
        return uuid.substring(uuid.lastIndexOf('-')+1);
    }

    /**
     *
     * @param sqlStatement the query to run
     * @param parameters the query parameters
     * @return Returns the number of SELECTED rows
     * @throws SQLException
     */
    @Override
    public long explainAndGetSelectedRows(final String sqlStatement, final Object... parameters) throws SQLException
    {
        long rowsCount = -1;
        try (PreparedStatement preparedStatement = this.connection.prepareStatement(prefixExplainKeyword(sqlStatement)))
        {
            for (int i = 0; i < parameters.length; i++)
            {
                preparedStatement.setObject(i + 1, parameters[i]);
            }
            // EXPLAIN PLAN returns no result set. It only fills PLAN_TABLE, which is read next on
            // the same connection.
            preparedStatement.execute();

            try (Statement statement = this.connection.createStatement())
            {
                ResultSet rs = statement.executeQuery(formDisplayPlanQuery());
                //Only one row to read if query was successful
                while (rs.next())
                {
                    // If several rows came back, the last one wins. If none came back, the result
                    // stays -1.
                    rowsCount = rs.getLong("rows");
                }
            }
        }
        return rowsCount;
    }

    @Override
    protected String prefixExplainKeyword(String query)
    {
        return String.format("EXPLAIN PLAN SET STATEMENT_ID = '%s' FOR %s", this.statementId, query);
    }

    private String formDisplayPlanQuery()
    {
        StringBuilder sb = new StringBuilder(80);
        // The quoted alias keeps the column name lower case, so it reads as "rows" like the other
        // dialects.
        sb.append("SELECT cardinality \"rows\" ");
        sb.append("FROM PLAN_TABLE ");
        // id = 0 selects the root step of the plan, whose cardinality is the row estimate for the
        // whole query.
        sb.append(String.format("WHERE statement_id = '%s' AND id = 0", this.statementId));
        return sb.toString();
    }

}
