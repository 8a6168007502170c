/* Stand-in of the host (Alfresco) type org.alfresco.repo.descriptor.DescriptorDAOImpl: the repository descriptor with the id from setId, or a random UUID generated once when none is set. */
package org.alfresco.repo.descriptor;

import java.util.UUID;

import org.alfresco.service.descriptor.Descriptor;
import org.apache.commons.lang3.StringUtils;

public class DescriptorDAOImpl implements DescriptorDAO
{
    private String id;

    public void setId(String repositoryId)
    {
        this.id = StringUtils.isBlank(repositoryId) ? null : repositoryId.trim();
    }

    @Override
    public synchronized Descriptor getDescriptor()
    {
        if (id == null)
        {
            id = UUID.randomUUID().toString();
        }
        final String descriptorId = id;
        return () -> descriptorId;
    }
}
