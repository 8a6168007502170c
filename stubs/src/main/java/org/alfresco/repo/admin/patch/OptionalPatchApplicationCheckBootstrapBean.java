/* Stand-in of the host (Alfresco) type OptionalPatchApplicationCheckBootstrapBean: tells whether an optional patch is recorded in the host's alf_applied_patch table. */
package org.alfresco.repo.admin.patch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.alfresco.error.AlfrescoRuntimeException;

/**
 * Checks whether a patch has been applied.
 */
public class OptionalPatchApplicationCheckBootstrapBean
{
    private static final String SQL = "select count(*) from alf_applied_patch where id = ?";

    private String patchId;
    private DataSource dataSource;

    /**
     * @param patchId the id of the patch to check
     */
    public void setPatchId(String patchId)
    {
        this.patchId = patchId;
    }

    /**
     * @return the id of the patch to check
     */
    public String getPatchId()
    {
        return patchId;
    }

    /**
     * @param dataSource the repository data source
     */
    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    /**
     * @return true if alf_applied_patch has a row for the patch id
     */
    public boolean getPatchApplied()
    {
        try (Connection connection = dataSource.getConnection();
                PreparedStatement statement = connection.prepareStatement(SQL))
        {
            statement.setString(1, patchId);
            try (ResultSet rs = statement.executeQuery())
            {
                return rs.next() && rs.getLong(1) > 0;
            }
        }
        catch (SQLException e)
        {
            throw new AlfrescoRuntimeException("Failed to check patch " + patchId, e);
        }
    }
}
