/* Stand-in of the host (Alfresco) type org.alfresco.service.cmr.admin.RepoUsage: a count of users (null when unknown or unrestricted). */
package org.alfresco.service.cmr.admin;

public class RepoUsage
{
    private final Long users;

    public RepoUsage(Long users)
    {
        this.users = users;
    }

    public Long getUsers()
    {
        return users;
    }

    @Override
    public String toString()
    {
        return "RepoUsage[users=" + users + "]";
    }
}
