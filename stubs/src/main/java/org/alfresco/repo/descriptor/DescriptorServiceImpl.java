/* Stand-in of the host (Alfresco) type org.alfresco.repo.descriptor.DescriptorServiceImpl: bootstrapped once the Spring context refreshes; it has no licence (getLicenseDescriptor() is null unless a test sets one). */
package org.alfresco.repo.descriptor;

import org.alfresco.service.descriptor.DescriptorService;
import org.alfresco.service.license.LicenseDescriptor;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

public class DescriptorServiceImpl implements DescriptorService, ApplicationListener<ContextRefreshedEvent>
{
    private volatile boolean bootstrapped;
    private volatile LicenseDescriptor licenseDescriptor;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event)
    {
        bootstrapped = true;
    }

    @Override
    public boolean isBootstrapped()
    {
        return bootstrapped;
    }

    public void setLicenseDescriptor(LicenseDescriptor licenseDescriptor)
    {
        this.licenseDescriptor = licenseDescriptor;
    }

    @Override
    public LicenseDescriptor getLicenseDescriptor()
    {
        return licenseDescriptor;
    }
}
