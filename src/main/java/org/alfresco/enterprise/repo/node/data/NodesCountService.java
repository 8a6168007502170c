package org.alfresco.enterprise.repo.node.data;

import org.alfresco.service.cmr.repository.StoreRef;

/**
 * Service layer for identifying the nodes count of a store.
 */
public interface NodesCountService
{
    /**
     * Computes the number of nodes in a store that are indexable.
     *
     * @param store the store reference. It cannot be <code>null</code>
     *
     * @return <code>Long</code>  the number of nodes indexable in the store
     */
    public Long getIndexableNodeCount(final StoreRef store);

}
