/*
 * Checks the cluster heartbeat collectors against the running context. A second clustered service
 * and a non-clustered one are configured from the context's own member. The test then polls the
 * collector's cached MAX and MIN counts until they reflect a join and a leave. It also checks that
 * an initialised event from a non-clustered service unregisters the collector. A second test
 * checks that the usage size collector reports the newest node's database id. The addresses the
 * two servers registered against the repository are removed afterwards.
 */
package org.alfresco.enterprise.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.cluster.core.ClusterServiceInitialisedEvent;
import org.alfresco.enterprise.repo.cluster.core.HazelcastClusterService;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.attributes.AttributeService;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Cluster usage and usage size data, with a second Hazelcast member on localhost joining and leaving the program's.
 */
class ClusterUsageDataCollectorTest
{
    private final ApplicationContext ctx = RepositoryContext.get();
    /**
     * The context's own member. Each extra server copies its cluster name, address and port so
     * that it joins that same cluster.
     */
    private final HazelcastClusterService cluster = ctx.getBean("clusterService", HazelcastClusterService.class);

    @Test
    void countsMembersJoiningAndLeaving() throws Exception
    {
        ClusterUsageDataCollector collector = ctx.getBean(ClusterUsageDataCollector.class);
        HazelcastClusterService second = server(true);
        HazelcastClusterService nonMember = server(false);
        nonMember.setPort(5899);
        // Stays empty until the servers start, so a failure before init removes nothing in the
        // finally block.
        String[] addresses = {};
        try
        {
            // Collects once while only the program's member is active, which the expected minimum
            // of 1 reflects.
            collector.collectData();
            second.init();
            nonMember.init();
            addresses = new String[] {second.getMemberIP() + ":" + second.getMemberPort(), "127.0.0.1:5899"};
            // Membership changes reach the collector asynchronously, so the test polls its cached
            // value instead of asserting at once.
            await(() -> collector.getCachedValue("MAX").get() == 2);
            assertEquals(Map.of("maxNumActiveNodes", 2, "minNumActiveNodes", 1, "numNodesConnectedNotInCluster", 1,
                    "numNodesNonCluster", 0), collector.collectData().get(0).getData());
            second.shutdown();
            await(() -> collector.getCachedValue("MIN").get() == 1);
            // Max stays at 2 once reached and min stays at 1. The member that was shut down now
            // adds one to numNodesNonCluster, which goes from 0 to 1.
            assertEquals(Map.of("maxNumActiveNodes", 2, "minNumActiveNodes", 1, "numNodesConnectedNotInCluster", 1,
                    "numNodesNonCluster", 1), collector.collectData().get(0).getData());

            // a server without clustering turns the collector off
            HBDataCollectorService collectors = ctx.getBean(HBDataCollectorService.class);
            // An initialised event for a service with clustering off must remove the collector
            // from the registered collectors. register() puts it back so later tests still find
            // it.
            ctx.publishEvent(new ClusterServiceInitialisedEvent(nonMember));
            assertFalse(collectors.getCollectors().contains(collector));
            collector.register();
            assertTrue(collectors.getCollectors().contains(collector));
        }
        finally
        {
            // Repeats the shutdown for the case where an assertion failed before the first one.
            second.shutdown();
            for (String address : addresses)
            {
                // Removes each started server's entry under .clusterServers, keyed by the
                // repository id.
                ctx.getBean(AttributeService.class).removeAttribute(".clusterServers", repo().getDescriptor().getId(), address);
            }
        }
    }

    @Test
    void collectsMaxNodeIdAndMembers()
    {
        String uuid = ctx.getBean(RetryingTransactionHelper.class).doInTransaction(() -> ctx.getBean(NodeService.class)
                .createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT, Map.of())
                .getChildRef().getId());
        // The node created in this test is expected to be the newest, so its database id is the
        // maxNodeId the collector reports as an int.
        long id = new JdbcTemplate(ctx.getBean(DataSource.class)).queryForObject("select id from alf_node where uuid = ?", Long.class, uuid);
        Map<String, Object> data = ctx.getBean(UsageSizeDataCollector.class).collectData().get(0).getData();
        assertEquals(Map.of("maxNodeId", (int) id, "numClusterMembers", 1), data);
    }

    private HazelcastClusterService server(boolean clustered)
    {
        HazelcastClusterService server = new HazelcastClusterService();
        server.setClusteringEnabled(clustered);
        server.setClusterName(cluster.getHazelcastInstance().getConfig().getGroupConfig().getName());
        server.setMembers(cluster.getMemberIP() + ":" + cluster.getMemberPort());
        server.setBindAddress(cluster.getMemberIP());
        server.setPort(cluster.getMemberPort());
        server.setAttributeService(ctx.getBean(AttributeService.class));
        server.setCurrentRepoDescriptorDAO(repo());
        return server;
    }

    private DescriptorDAO repo()
    {
        return ctx.getBean("currentRepoDescriptorDAO", DescriptorDAO.class);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 200 times at 100 ms, about 20 seconds, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
