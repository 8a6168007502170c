/* Stand-in of the host (Alfresco) type org.alfresco.repo.usage.RepoUsageComponentImpl: no licence, so no restrictions; the usage counts the users in the host table alf_authority with plain JDBC. */
package org.alfresco.repo.usage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.admin.RepoUsage;
import org.springframework.jdbc.datasource.DataSourceUtils;

public class RepoUsageComponentImpl implements RepoUsageComponent
{
    private static final String COUNT_USERS_SQL = "SELECT COUNT(*) FROM alf_authority"
            + " WHERE SUBSTR(authority, 1, 6) <> 'GROUP_' AND SUBSTR(authority, 1, 5) <> 'ROLE_'";

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    @Override
    public RepoUsage getRestrictions()
    {
        return new RepoUsage(null);
    }

    @Override
    public RepoUsage getUsage()
    {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(COUNT_USERS_SQL))
        {
            rs.next();
            return new RepoUsage(rs.getLong(1));
        }
        catch (SQLException e)
        {
            throw new AlfrescoRuntimeException("Unable to count the users", e);
        }
        finally
        {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }
}
