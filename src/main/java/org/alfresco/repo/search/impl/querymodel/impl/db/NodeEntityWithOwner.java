package org.alfresco.repo.search.impl.querymodel.impl.db;

import org.alfresco.repo.domain.node.NodeEntity;

/**
 * A node found through a query set table, with the authority id of its owner from that table.
 */
public class NodeEntityWithOwner extends NodeEntity
{
    private Long ownerId;

    /**
     * @return the owner's authority id, 0 when the table holds no owner
     */
    public long getOwnerId()
    {
        return ownerId == null ? 0 : ownerId;
    }

    public void setOwnerId(Long ownerId)
    {
        this.ownerId = ownerId;
    }
}
