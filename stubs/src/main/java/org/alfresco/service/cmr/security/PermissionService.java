/* Stand-in of the host (Alfresco) type PermissionService: whether the current user may read a node. */
package org.alfresco.service.cmr.security;

import org.alfresco.service.cmr.repository.NodeRef;

public interface PermissionService
{
    /**
     * @return whether the current user may read the node
     */
    boolean canRead(NodeRef nodeRef);
}
