/* Stand-in of the host (Alfresco) type org.alfresco.service.cmr.admin.RepoUsage: a count of users and documents (null when unknown or unrestricted). */
package org.alfresco.service.cmr.admin;

public class RepoUsage
{
    private final Long users;
    private final Long documents;

    public RepoUsage(Long users, Long documents)
    {
        this.users = users;
        this.documents = documents;
    }

    public Long getUsers()
    {
        return users;
    }

    public Long getDocuments()
    {
        return documents;
    }

    @Override
    public String toString()
    {
        return "RepoUsage[users=" + users + ", documents=" + documents + "]";
    }
}
