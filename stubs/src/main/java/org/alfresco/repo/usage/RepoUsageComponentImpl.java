/* Stand-in of the host (Alfresco) type org.alfresco.repo.usage.RepoUsageComponentImpl: the restrictions are the users of the licence in force (none without one); the usage counts the users in the host table alf_authority with plain JDBC. */
package org.alfresco.repo.usage;

import javax.sql.DataSource;

import org.alfresco.service.cmr.admin.RepoUsage;
import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.springframework.jdbc.core.JdbcTemplate;

public class RepoUsageComponentImpl implements RepoUsageComponent
{
    private static final String COUNT_USERS_SQL = "SELECT COUNT(*) FROM alf_authority"
            + " WHERE SUBSTR(authority, 1, 6) <> 'GROUP_' AND SUBSTR(authority, 1, 5) <> 'ROLE_'";

    private JdbcTemplate jdbc;
    private DescriptorService descriptorService;

    public void setDataSource(DataSource dataSource)
    {
        this.jdbc = new JdbcTemplate(dataSource);
    }

    public void setDescriptorService(DescriptorService descriptorService)
    {
        this.descriptorService = descriptorService;
    }

    @Override
    public RepoUsage getRestrictions()
    {
        LicenseDescriptor licenseDescriptor = descriptorService.getLicenseDescriptor();
        // Only the user limit is filled here; Alfresco's restrictions also carry the document
        // limit.
        return new RepoUsage(licenseDescriptor == null ? null : licenseDescriptor.getMaxUsers());
    }

    @Override
    public RepoUsage getUsage()
    {
        return new RepoUsage(jdbc.queryForObject(COUNT_USERS_SQL, Long.class));
    }
}
