/* Stand-in of the host (Alfresco) type org.alfresco.service.descriptor.DescriptorService: tells whether the repository is bootstrapped and gives its licence descriptor. */
package org.alfresco.service.descriptor;

import org.alfresco.service.license.LicenseDescriptor;

public interface DescriptorService
{
    boolean isBootstrapped();

    LicenseDescriptor getLicenseDescriptor();
}
