/*
 * Permission assessor that can answer the owner check from an owner id carried on the node entity,
 * before falling back to the inherited check.
 */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import org.alfresco.repo.cache.lookup.EntityLookupCache;
import org.alfresco.repo.domain.node.Node;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;

public class NodePermissionAssessorEnterprise extends NodePermissionAssessor
{
    public NodePermissionAssessorEnterprise(NodeService nodeService, PermissionService permissionService,
                                            Authority authority, EntityLookupCache<Long, Node, NodeRef> nodeCache)
    {
        super(nodeService, permissionService, authority, nodeCache);
    }

    @Override
    protected boolean isOwnerReading(Node node, Authority authority)
    {
        // The stored owner id is used only for NodeEntityWithOwner nodes whose id is non-zero.
        // Example: owner id 57 with authority id 57 gives true, and 57 with 12 gives false without
        // falling back. A zero id or any other node type defers to the superclass.
        if (node instanceof NodeEntityWithOwner)
        {
            NodeEntityWithOwner nodeWithOwner = (NodeEntityWithOwner)node;
            long ownerId = nodeWithOwner.getOwnerId();
            if (ownerId != 0)
            {
                return ownerId == authority.getId();
            }
        }
        
        return super.isOwnerReading(node,  authority);
    }
}
