/*
 * Works out how many nodes of a store are indexable by resolving the StoreRef to its numeric id
 * through NodeDAO and subtracting the not-indexed and deleted counts from the total.
 */
package org.alfresco.enterprise.repo.node.data;

import org.alfresco.enterprise.repo.node.dao.NodesCountDAO;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.service.cmr.repository.StoreRef;

/**
 * Service layer for identifying the nodes count of a store.
 */
public class NodesCountServiceImpl implements NodesCountService
{
    private final NodesCountDAO nodesCountDAO;
    private final NodeDAO nodeDAO;

    public NodesCountServiceImpl(NodesCountDAO nodesCountDAO, NodeDAO nodeDAO)
    {
        this.nodesCountDAO = nodesCountDAO;
        this.nodeDAO = nodeDAO;
    }

    @Override
    public Long getIndexableNodeCount(final StoreRef store)
    {
        // The first element of the pair from getStore is used as the store id for all three count
        // queries.
        Long storeId = nodeDAO.getStore(store).getFirst();
        // For example, 100 nodes in total, 10 not indexed and 5 deleted give 100 - 10 - 5 = 85.
        return nodesCountDAO.getAllNodesCount(storeId) - nodesCountDAO.getNotIndexedNodesCount(storeId) -
                nodesCountDAO.getDeletedNodesCount(storeId);
    }

}
