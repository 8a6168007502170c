package org.alfresco.enterprise.repo.management;

/**
 * A true value alone does not turn WebDAV on; the other webdav.*.enabled properties still apply.
 */
public interface WebDavMBean
{
    /**
     *
     * @return true if WebDAV is enabled (assuming all of the other <b>webdav.*.enabled</b> properties are set)
     * or false if it is <b>completely</b> disabled regardless of any other properties.
     */
    public boolean isEnabled();
}
