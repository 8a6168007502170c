/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.AuthoritiesDataCollector: collects the numbers of users and groups in the host table alf_authority. */
package org.alfresco.heartbeat;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.springframework.jdbc.core.JdbcTemplate;

public class AuthoritiesDataCollector extends HBBaseDataCollector
{
    private static final String COUNT_SQL = "SELECT COUNT(*) FROM alf_authority WHERE SUBSTR(authority, 1, 6) ";

    private DataSource dataSource;
    private DescriptorDAO currentRepoDescriptorDAO;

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

    @Override
    public List<HBData> collectData()
    {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        Map<String, Object> values = new HashMap<>();
        values.put("numUsers", jdbc.queryForObject(COUNT_SQL + "<> 'GROUP_' AND SUBSTR(authority, 1, 5) <> 'ROLE_'", Long.class));
        values.put("numGroups", jdbc.queryForObject(COUNT_SQL + "= 'GROUP_'", Long.class));
        return List.of(new HBData(currentRepoDescriptorDAO.getDescriptor().getId(), getCollectorId(),
                getCollectorVersion(), new Date(), values));
    }
}
