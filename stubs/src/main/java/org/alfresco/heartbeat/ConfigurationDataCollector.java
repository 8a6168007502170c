/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.ConfigurationDataCollector: collects the host's database vendor and version and its dialect. */
package org.alfresco.heartbeat;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.springframework.jdbc.core.JdbcTemplate;

public class ConfigurationDataCollector extends HBBaseDataCollector
{
    private DataSource dataSource;
    private DescriptorDAO currentRepoDescriptorDAO;
    private Object dialect;

    public ConfigurationDataCollector(String collectorId, String collectorVersion, String cronExpression,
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

    public void setDialect(Object dialect)
    {
        this.dialect = dialect;
    }

    @Override
    public List<HBData> collectData()
    {
        Map<String, Object> values = new HashMap<>();
        new JdbcTemplate(dataSource).execute((Connection connection) ->
        {
            values.put("dbVendor", connection.getMetaData().getDatabaseProductName());
            return values.put("dbVersion", connection.getMetaData().getDatabaseProductVersion());
        });
        values.put("dialect", dialect.getClass().getName());
        return List.of(new HBData(currentRepoDescriptorDAO.getDescriptor().getId(), getCollectorId(),
                getCollectorVersion(), new Date(), values));
    }
}
