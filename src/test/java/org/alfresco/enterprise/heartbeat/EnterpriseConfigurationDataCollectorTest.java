/*
 * Checks the configuration collector's data against a query set made live during the test. A named
 * content node with an owner is created, a query set definition for cm:name is written to the
 * config path, and the set is refreshed and polled until it is live. The collected data must carry
 * the clustering and query accelerator flags and the count of live sets. It must also hold an
 * entry for the new set with one property and the row estimate from the table statistics. The file
 * and the query set are removed afterwards.
 */
package org.alfresco.enterprise.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.enterprise.repo.queryaccelerator.dao.TableStatsHelper;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/**
 * Configuration data: the host's settings with clustering and the live query sets with their approximate rows.
 */
class EnterpriseConfigurationDataCollectorTest
{
    @Test
    void addsClusteringAndLiveQuerySets() throws Exception
    {
        ApplicationContext ctx = RepositoryContext.get();
        EnterpriseConfigurationDataCollector collector = ctx.getBean(EnterpriseConfigurationDataCollector.class);
        assertTrue(ctx.getBean(HBDataCollectorService.class).getCollectors().contains(collector));
        QuerySetConfigService querySets = ctx.getBean(QuerySetConfigService.class);
        String name = "hbtest" + System.nanoTime();
        ctx.getBean(RetryingTransactionHelper.class).doInTransaction(() -> ctx.getBean(NodeService.class)
                .createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT, Map.of(ContentModel.PROP_NAME, name, ContentModel.PROP_OWNER, "admin")));
        // Creates the config directory if it is missing. The file name and the JSON name both use
        // the unique name, and version 1 is the version removeQuerySet drops later.
        Path file = Files.createDirectories(Path.of(querySets.getConfigPath())).resolve(name + ".json");
        Files.writeString(file, "{\"name\": \"" + name + "\", \"version\": 1, \"properties\": [{\"name\": \"cm:name\"}]}");
        try
        {
            querySets.refreshQuerySets();
            QuerySetInfo live = null;
            // A set goes live in the background, so the loop polls up to 300 times at 100 ms,
            // about 30 seconds. If the set never goes live, live stays null and the row lookup
            // below fails.
            for (int i = 0; i < 300 && live == null; i++)
            {
                Thread.sleep(100);
                live = querySets.getQuerySets(QuerySetStatus.LIVE).stream()
                        .filter(info -> info.getTableName().contains(name)).findAny().orElse(null);
            }
            Map<String, Object> data = collector.collectData().get(0).getData();
            // The expected approxRows comes from the same statistics helper on the live table, and
            // the test requires it to be at least 0.
            long rows = ctx.getBean(TableStatsHelper.class).getApproximateTableRecordThroughTableName(live.getTableName());
            assertEquals("PostgreSQL", data.get("dbVendor"));
            assertEquals(true, data.get("clusteringEnabled"));
            assertEquals(false, data.get("hybridWorkflowEnabled"));
            assertEquals(true, data.get("queryAcceleratorEnabled"));
            // The count must match all live sets, not only the one this test adds.
            assertEquals(querySets.getQuerySets(QuerySetStatus.LIVE).size(), data.get("queryAcceleratorCount"));
            assertTrue(rows > -1);
            // The entry for the new set must hold exactly one property, matching the single
            // cm:name in the definition file.
            assertTrue(((List<?>) data.get("queryAcceleratorSets")).contains(Map.of("properties", 1, "approxRows", rows)));
        }
        finally
        {
            Files.delete(file);
            querySets.removeQuerySet(name, 1);
        }
    }
}
