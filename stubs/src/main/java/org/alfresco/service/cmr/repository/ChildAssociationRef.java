/* Stand-in of the host (Alfresco) type ChildAssociationRef: the link from a parent node to a child node (no parent for a node made at the store level). */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public class ChildAssociationRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final NodeRef parentRef;
    private final NodeRef childRef;

    public ChildAssociationRef(NodeRef parentRef, NodeRef childRef)
    {
        this.parentRef = parentRef;
        this.childRef = childRef;
    }

    public NodeRef getParentRef()
    {
        return parentRef;
    }

    public NodeRef getChildRef()
    {
        return childRef;
    }
}
