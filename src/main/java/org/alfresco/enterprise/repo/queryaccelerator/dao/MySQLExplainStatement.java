package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Concrete class for the MySQL DB
 *
 */
public class MySQLExplainStatement extends QueryExplainStatement
{
	private static final String CONST_JOIN_TYPE = "const";
	private static final String SYSTEM_JOIN_TYPE = "system";

    public MySQLExplainStatement(Connection connection)
    {
        super(connection);
    }

    /**
     * Returns the number of SELECTED rows
     * @param sqlStatement the query to run
     * @param parameters parameters to pass to the query
     * @return rows count
     * @throws SQLException
     */
    @Override
    public long explainAndGetSelectedRows(final String sqlStatement, final Object... parameters) throws SQLException
    {
        // Stays -1 when the plan is empty or every plan row uses const or system access.
        long rowsCount = -1;
        try (PreparedStatement preparedStatement = this.connection.prepareStatement(prefixExplainKeyword(sqlStatement)))
        {
            for (int i = 0; i < parameters.length; i++)
            {
                // JDBC parameter indexes start at 1, so array element i binds to placeholder i +
                // 1.
                preparedStatement.setObject(i + 1, parameters[i]);
            }
            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next())
            {
                String joinType = rs.getString("type");
                // const and system access types read a single row, so they are skipped
                if(CONST_JOIN_TYPE.equalsIgnoreCase(joinType) || SYSTEM_JOIN_TYPE.equalsIgnoreCase(joinType))
                {
                    continue;
                }
                // Only the first plan row with another access type counts. Later rows are ignored.
                rowsCount = rs.getLong("rows");
                break;
            }
        }
        return rowsCount;
    }

}
