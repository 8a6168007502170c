/* Stand-in of the host (Alfresco) type org.alfresco.repo.usage.RepoUsageComponent: gives the licence restrictions and the current repository usage. */
package org.alfresco.repo.usage;

import org.alfresco.service.cmr.admin.RepoUsage;

public interface RepoUsageComponent
{
    RepoUsage getRestrictions();

    RepoUsage getUsage();
}
