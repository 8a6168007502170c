/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.AuthoritiesDataCollector: collects the numbers of users (the repository usage) and groups in the host table alf_authority. */
package org.alfresco.heartbeat;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.usage.RepoUsageComponent;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuthoritiesDataCollector extends HBBaseDataCollector
{
    private static final String COUNT_GROUPS_SQL = "SELECT COUNT(*) FROM alf_authority WHERE SUBSTR(authority, 1, 6) = 'GROUP_'";

    private DataSource dataSource;
    private DescriptorDAO currentRepoDescriptorDAO;
    private RepoUsageComponent repoUsageComponent;

    public AuthoritiesDataCollector(String collectorId, String collectorVersion, String cronExpression,
            HeartBeatJobScheduler hbJobScheduler)
    {
        super(collectorId, collectorVersion, cronExpression, hbJobScheduler);
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setCurrentRepoDescriptorDAO(DescriptorDAO currentRepoDescriptorDAO)
    {
        this.currentRepoDescriptorDAO = currentRepoDescriptorDAO;
    }

    public void setRepoUsageComponent(RepoUsageComponent repoUsageComponent)
    {
        this.repoUsageComponent = repoUsageComponent;
    }

    @Override
    public List<HBData> collectData()
    {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Map<String, Object> values = new HashMap<>();
        values.put("numUsers", repoUsageComponent.getUsage().getUsers());
        values.put("numGroups", jdbc.queryForObject(COUNT_GROUPS_SQL, Long.class));
        return List.of(new HBData(currentRepoDescriptorDAO.getDescriptor().getId(), getCollectorId(),
                getCollectorVersion(), new Date(), values));
    }
}
