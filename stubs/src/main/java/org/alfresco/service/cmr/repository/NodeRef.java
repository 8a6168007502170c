/* Stand-in of the host (Alfresco) type NodeRef: a node's store and uuid, "workspace://SpacesStore/uuid", compared by value. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

public final class NodeRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final StoreRef storeRef;
    private final String id;

    /**
     * Null arguments are accepted in this stub, unlike Alfresco's NodeRef, which rejects a null
     * store or id.
     */
    public NodeRef(StoreRef storeRef, String id)
    {
        this.storeRef = storeRef;
        this.id = id;
    }

    public StoreRef getStoreRef()
    {
        return storeRef;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof NodeRef && storeRef.equals(((NodeRef) o).storeRef) && id.equals(((NodeRef) o).id);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(storeRef, id);
    }

    @Override
    public String toString()
    {
        return storeRef + "/" + id;
    }
}
