/* Stand-in of the host (Alfresco) type NodeEntity: a node row as the host's queries map it (id, store, uuid). */
package org.alfresco.repo.domain.node;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;

public class NodeEntity implements Node
{
    private Long id;
    private String protocol;
    private String identifier;
    private String uuid;

    @Override
    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    @Override
    public NodeRef getNodeRef()
    {
        return new NodeRef(new StoreRef(protocol, identifier), uuid);
    }
}
