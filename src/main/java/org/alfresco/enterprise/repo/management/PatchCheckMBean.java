package org.alfresco.enterprise.repo.management;

/**
 * Simple wrapper bean to introspect the patch application on the server
 * 
 */
public interface PatchCheckMBean
{
    /**
     * @return ID of the patch being checked.
     */
    String getPatchId();

    /**
     * @return <tt>true</tt> if the patch was detected on start-up
     */
    boolean getApplied();
}
