/* Stand-in of the host (Alfresco) type NamespaceException: an unknown namespace prefix. */
package org.alfresco.service.namespace;

import org.alfresco.error.AlfrescoRuntimeException;

public class NamespaceException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 1L;

    public NamespaceException(String msg)
    {
        super(msg);
    }
}
