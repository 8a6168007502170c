package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Concrete class for the Microsoft SQL Server DB
 *
 */
public class SQLServerExplainStatement extends QueryExplainStatement
{
    private static final String SHOWPLAN_ON = "SET SHOWPLAN_ALL ON";
    private static final String SHOWPLAN_OFF = "SET SHOWPLAN_ALL OFF";

    public SQLServerExplainStatement(Connection connection)
    {
        super(connection);
    }

    /**
     * Returns the number of SELECTED rows, as estimated in the first row of the query plan
     * @param sqlStatement the query to run
     * @param parameters the query parameters
     * @return rows count
     * @throws SQLException
     */
    @Override
    public long explainAndGetSelectedRows(final String sqlStatement, final Object... parameters) throws SQLException
    {
        long rowsCount = -1;
        try (Statement statement = this.connection.createStatement())
        {
            statement.execute(SHOWPLAN_ON);
            try (PreparedStatement preparedStatement = this.connection.prepareStatement(sqlStatement))
            {
                for (int i = 0; i < parameters.length; i++)
                {
                    preparedStatement.setObject(i + 1, parameters[i]);
                }
                ResultSet rs = preparedStatement.executeQuery();
                if (rs.next())
                {
                    double estimateRows = rs.getDouble("EstimateRows");
                    if (!rs.wasNull())
                    {
                        rowsCount = (long) estimateRows;
                    }
                }
            }
            finally
            {
                statement.execute(SHOWPLAN_OFF);
            }
        }
        return rowsCount;
    }

}
