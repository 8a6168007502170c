/* Stand-in of the host (Alfresco) permission service: no ACLs are kept, so only the System user and the administrator may read every node; others read what they own. */
package org.alfresco.repo.security.permissions;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;

public class PermissionServiceImpl implements PermissionService
{
    private static final String ADMIN = "admin";

    @Override
    public boolean canRead(NodeRef nodeRef)
    {
        String user = AuthenticationUtil.getRunAsUser();
        return AuthenticationUtil.getSystemUserName().equals(user) || ADMIN.equals(user);
    }
}
