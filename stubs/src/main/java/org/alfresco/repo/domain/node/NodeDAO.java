/* Stand-in of the host (Alfresco) type NodeDAO: stores and node id bounds of the alf_store and alf_node tables. */
package org.alfresco.repo.domain.node;

import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.util.Pair;

public interface NodeDAO
{
    /**
     * @return the store's id, the store made when missing
     */
    Pair<Long, StoreRef> getStore(StoreRef storeRef);

    /**
     * @return the lowest node id, 1 (where ids start) when there are no nodes
     */
    Long getMinNodeId();

    /**
     * @return the highest node id, 0 when there are no nodes
     */
    Long getMaxNodeId();
}
