/* Stand-in of the host (Alfresco) type StoreRef: a store's protocol and identifier, compared by value. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

public final class StoreRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String PROTOCOL_WORKSPACE = "workspace";
    public static final String URI_FILLER = "://";
    public static final StoreRef STORE_REF_WORKSPACE_SPACESSTORE = new StoreRef(PROTOCOL_WORKSPACE, "SpacesStore");

    private final String protocol;
    private final String identifier;

    /**
     * A null protocol or identifier is accepted in this stub. Alfresco's StoreRef rejects either
     * with IllegalArgumentException.
     */
    public StoreRef(String protocol, String identifier)
    {
        this.protocol = protocol;
        this.identifier = identifier;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof StoreRef && protocol.equals(((StoreRef) o).protocol)
                && identifier.equals(((StoreRef) o).identifier);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(protocol, identifier);
    }

    @Override
    public String toString()
    {
        return protocol + URI_FILLER + identifier;
    }
}
