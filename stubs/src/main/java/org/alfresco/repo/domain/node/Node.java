/* Stand-in of the host (Alfresco) type Node: a node row of alf_node. */
package org.alfresco.repo.domain.node;

import org.alfresco.service.cmr.repository.NodeRef;

public interface Node
{
    Long getId();

    NodeRef getNodeRef();
}
