/* Stand-in of the host (Alfresco) type AclCrudDAO: the authorities of the alf_authority table. */
package org.alfresco.repo.domain.permissions;

public interface AclCrudDAO
{
    /**
     * @return the authority, or null when unknown
     */
    Authority getAuthority(String authorityName);

    /**
     * @return the authority, stored first when unknown
     */
    Authority getOrCreateAuthority(String authorityName);
}
