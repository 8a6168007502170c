/*
 * Reports repository size on every scheduled run as one heartbeat record. The record holds the
 * highest id in alf_node and the number of active cluster members. Setters inject the cluster
 * service, data source and descriptor DAO, and afterPropertiesSet checks that all three are
 * present. collectData builds the values, stamps them with the repository descriptor id, collector
 * id, version and current time, and returns a one-element list. The collector never deregisters,
 * so it repeats on every run.
 */
package org.alfresco.enterprise.heartbeat;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.alfresco.enterprise.repo.cluster.core.ClusterService;
import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class UsageSizeDataCollector extends HBBaseDataCollector implements InitializingBean
{
    private static final Log logger = LogFactory.getLog(UsageSizeDataCollector.class);

    private ClusterService clusterService;
    private DataSource dataSource;

    protected DescriptorDAO currentRepoDescriptorDAO;

    public UsageSizeDataCollector(final String collectorId, final String collectorVersion, final String cronExpression,
                final HeartBeatJobScheduler hbJobScheduler)
    {
        super(collectorId, collectorVersion, cronExpression, hbJobScheduler);
    }

    public void setClusterService(ClusterService clusterService)
    {
        this.clusterService = clusterService;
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
	public void afterPropertiesSet() throws Exception
	{
		PropertyCheck.mandatory(this, "clusterService", clusterService);

	        PropertyCheck.mandatory(this, "dataSource", dataSource);

		PropertyCheck.mandatory(this, "currentRepoDescriptorDAO", currentRepoDescriptorDAO);
	}

    @Override
    public List<HBData> collectData()
    {
        logger.debug("Preparing repository usage (size) data...");

        final Map<String,Object> sizeUsageValues = new HashMap<>();

        // get max nodeId
        sizeUsageValues.put("maxNodeId", getMaxNodeId());

        // get number of active cluster members
        sizeUsageValues.put("numClusterMembers", new Integer(clusterService.getNumActiveClusterMembers()));

        // The record is keyed by the current repository's descriptor id, so all of this
        // repository's runs share that id.
        final HBData sizeUsageData = new HBData(currentRepoDescriptorDAO.getDescriptor().getId(),
                        getCollectorId(), getCollectorVersion(), new Date(), sizeUsageValues);
        // Arrays.asList returns a fixed-size list, so callers cannot add records to it or remove
        // them.
        return Arrays.asList(sizeUsageData);
    }

    /**
     * Returns 0 in three cases: when the query yields no row, when max(id) is SQL NULL on an empty
     * table (getInt maps NULL to 0), and when any SQLException is thrown. A result of 0 therefore
     * can mean either an empty table or a failed query. A database error never stops the record
     * from being built.
     */
    private int getMaxNodeId()
    {
        // Try-with-resources closes the statement and then the connection, even when the query
        // throws.
        try (Connection connection = dataSource.getConnection();
                Statement stmt = connection.createStatement())
        {
            // Auto-commit is switched on before the query, so the single select commits on its own
            // without an explicit commit.
            connection.setAutoCommit(true);

            try (ResultSet rs = stmt.executeQuery("select max(id) from alf_node"))
            {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
        catch (SQLException e)
        {
            return 0;
        }
    }
}
