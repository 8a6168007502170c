/* Stand-in of the host (Alfresco) type org.alfresco.repo.descriptor.DescriptorDAOImpl: the repository descriptor, its id made once per database and kept through the attribute service. */
package org.alfresco.repo.descriptor;

import java.util.UUID;

import org.alfresco.service.cmr.attributes.AttributeService;
import org.alfresco.service.descriptor.Descriptor;

public class DescriptorDAOImpl implements DescriptorDAO
{
    private static final String DESCRIPTOR_KEY = ".repositoryDescriptor";
    private static final String ID_KEY = "id";

    private AttributeService attributeService;
    private String id;

    public void setAttributeService(AttributeService attributeService)
    {
        this.attributeService = attributeService;
    }

    @Override
    public synchronized Descriptor getDescriptor()
    {
        if (id == null)
        {
            id = (String) attributeService.getAttribute(DESCRIPTOR_KEY, ID_KEY);
            if (id == null)
            {
                id = UUID.randomUUID().toString();
                attributeService.setAttribute(id, DESCRIPTOR_KEY, ID_KEY);
            }
        }
        final String descriptorId = id;
        return () -> descriptorId;
    }
}
