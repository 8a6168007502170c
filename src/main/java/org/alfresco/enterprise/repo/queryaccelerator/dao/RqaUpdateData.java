/*
 * Immutable parameter object for the node update statement. It carries the table name, node id and
 * column values, which MyBatis reads through the getters.
 */
package org.alfresco.enterprise.repo.queryaccelerator.dao;

import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.data.RqaColumnValue;

public class RqaUpdateData
{
    private final String tablename;
    private final Long nodeId;
    private final Set<RqaColumnValue> columns;

    public RqaUpdateData(String tablename, Long nodeId, Set<RqaColumnValue> columns)
    {
        this.tablename = tablename;
        this.nodeId = nodeId;
        this.columns = columns;
    }

    public String getTablename()
    {
        return tablename;
    }

    public Long getNodeId()
    {
        return nodeId;
    }

    public Set<RqaColumnValue> getColumns()
    {
        return columns;
    }
}
