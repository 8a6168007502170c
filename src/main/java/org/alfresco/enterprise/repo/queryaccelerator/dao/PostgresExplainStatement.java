package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Concrete class for the PostgreSQL DB
 *
 */
public class PostgresExplainStatement extends QueryExplainStatement
{

    /**
     * Captures the digits after "rows=" only when whitespace follows, e.g. "rows=42 width=8" gives
     * 42.
     */
    private static final Pattern ROW_COUNT_PATTERN = Pattern.compile("rows=(\\d+)\\s");

    public PostgresExplainStatement(Connection conn)
    {
        super(conn);
    }

    /**
     * Parses output and extracts rows number
     * @param explainPlan query explain plan
     * @return the rows number or null if not found
     */
    private String parseDataFromExplainPlan(String explainPlan)
    {
        Matcher matcher = ROW_COUNT_PATTERN.matcher(explainPlan);
        if (matcher.find())
        {
            return matcher.group(1);
        }
        return null;
    }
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

            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next())
            {

                // Each result row holds one line of plan text in its first column.
                String explainPlan = rs.getString(1);
                // stop at the first row with a parsable rows number
                if (explainPlan.contains("rows"))
                {
                    // Presuming that the closest information about number of selected rows is in the substring
                    // right after 'actual time'
                    if (explainPlan.contains("actual time"))
                    {
                        // With ANALYZE a line reads like "(cost=0.00..1.10 rows=100 width=4)
                        // (actual time=0.01..0.02 rows=37 loops=1)". Cutting at "actual time"
                        // makes the match 37, the actual count, instead of the 100 estimate.
                        explainPlan = explainPlan.substring(explainPlan.indexOf("actual time"));
                    }
                    String data = parseDataFromExplainPlan(explainPlan);
                    if (data != null)
                    {
                        // Digits beyond the long range make Long.valueOf throw
                        // NumberFormatException.
                        rowsCount = Long.valueOf(data);
                        return rowsCount;
                    }
                }
            }
        }
        return rowsCount;
    }

    @Override
    protected String prefixExplainKeyword(String query)
    {
        // Yields "explain analyze <query>", which runs the query, so the counts are measured
        // rather than estimated.
        return super.prefixExplainKeyword(String.format("analyze %s", query));
    }

}
