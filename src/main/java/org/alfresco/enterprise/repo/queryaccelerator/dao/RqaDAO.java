/*
 * Declares the data access operations on query set tables: per-node insert, update, delete and
 * delete marking, plus bulk population by node id range, a sample of the population SQL, a size
 * estimate, and a step run when population finishes.
 */
package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.data.RqaColumnValue;
import org.alfresco.enterprise.repo.queryaccelerator.population.QuerySetPopulationContext;

/**
 * Data access object for RQA DB
 *
 */
public interface RqaDAO
{
    void insertNode(Long nodeId, String tableName, Set<RqaColumnValue> columns);

    /**
     * In the shown implementation, the returned int is the row count that the MyBatis update
     * reports.
     */
    int updateNode(Long nodeId, String tableName, Set<RqaColumnValue> columns);

    void deleteNode(Long nodeId, String tableName);

    QuerySetPopulationContext createPopulationContext(QuerySetInfo querySetInfo);

    int populateTable(QuerySetPopulationContext context, Long minNodeId, Long maxNodeId);

    long computeEstimatedSize(QuerySetInfo querySetInfo);

    String computePopulateTableSQLSample(QuerySetPopulationContext context);

    void markDeleted(long nodeId, String querySetTableName);

    int onPopulationFinished(QuerySetPopulationContext context);
}
