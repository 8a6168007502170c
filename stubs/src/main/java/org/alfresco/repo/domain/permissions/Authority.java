/* Stand-in of the host (Alfresco) type Authority: a row of alf_authority. */
package org.alfresco.repo.domain.permissions;

public class Authority
{
    private final Long id;
    private final String authority;

    public Authority(Long id, String authority)
    {
        this.id = id;
        this.authority = authority;
    }

    public Long getId()
    {
        return id;
    }

    public String getAuthority()
    {
        return authority;
    }
}
