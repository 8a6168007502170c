/* Stand-in of the host (Alfresco) type org.alfresco.service.descriptor.Descriptor: a repository descriptor; only its id is used here. */
package org.alfresco.service.descriptor;

public interface Descriptor
{
    String getId();
}
