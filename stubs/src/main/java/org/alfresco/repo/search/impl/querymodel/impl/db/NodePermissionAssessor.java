/* Stand-in of the host (Alfresco) type NodePermissionAssessor: whether the query's user may read a found node (its owner may). */
package org.alfresco.repo.search.impl.querymodel.impl.db;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.cache.lookup.EntityLookupCache;
import org.alfresco.repo.domain.node.Node;
import org.alfresco.repo.domain.permissions.Authority;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PermissionService;

public class NodePermissionAssessor
{
    private final NodeService nodeService;
    private final PermissionService permissionService;
    private final Authority authority;

    public NodePermissionAssessor(NodeService nodeService, PermissionService permissionService, Authority authority,
            EntityLookupCache<Long, Node, NodeRef> nodeCache)
    {
        this.nodeService = nodeService;
        this.permissionService = permissionService;
        this.authority = authority;
    }

    /**
     * @return whether the user may read the node: as its owner, or by its permissions
     */
    public boolean isIncluded(Node node)
    {
        return (authority != null && isOwnerReading(node, authority)) || permissionService.canRead(node.getNodeRef());
    }

    /**
     * @return whether the user is the node's owner (or, without an owner, its creator)
     */
    protected boolean isOwnerReading(Node node, Authority authority)
    {
        Object owner = nodeService.getProperty(node.getNodeRef(), ContentModel.PROP_OWNER);
        if (owner == null)
        {
            owner = nodeService.getProperty(node.getNodeRef(), ContentModel.PROP_CREATOR);
        }
        return authority.getAuthority().equals(owner);
    }
}
