/* Stand-in of the host (Alfresco) type ChildAssociationRef: the link to a child node (the host stand-in's nodes have no parents). */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

public class ChildAssociationRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final NodeRef childRef;

    public ChildAssociationRef(NodeRef childRef)
    {
        this.childRef = childRef;
    }

    public NodeRef getChildRef()
    {
        return childRef;
    }
}
