package org.alfresco.enterprise.repo.node.dao;

/**
 * DAO layer for identifying the nodes count of a store.
 */
public interface NodesCountDAO
{
    /**
     * Total for the store; the service subtracts the deleted and not-indexed counts from this
     * value.
     */
    public long getAllNodesCount(final Long storeId);

    public long getDeletedNodesCount(final Long storeId);

    public long getNotIndexedNodesCount(final Long storeId);
}
