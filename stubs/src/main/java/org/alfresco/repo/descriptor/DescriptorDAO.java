/* Stand-in of the host (Alfresco) type org.alfresco.repo.descriptor.DescriptorDAO: gives the repository descriptor. */
package org.alfresco.repo.descriptor;

import org.alfresco.service.descriptor.Descriptor;

public interface DescriptorDAO
{
    Descriptor getDescriptor();
}
