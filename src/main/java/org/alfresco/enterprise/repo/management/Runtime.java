/*
 * Reports JVM memory figures and processor count by reading java.lang.Runtime on every call, so
 * each value is current rather than cached. The fully qualified name is needed because this class
 * is itself named Runtime and would otherwise shadow java.lang.Runtime.
 */
package org.alfresco.enterprise.repo.management;

/**
 * Default implementation of <code>Runtime jmx bean</code> interface.
 * 
 * 
 */
public class Runtime implements RuntimeMBean
{

    /*
     * (non-Javadoc)
     * @see org.alfresco.enterprise.repo.management.RuntimeMBean#getFreeMemory()
     */
    @Override
    public long getFreeMemory()
    {
        // Free memory is measured within the heap currently allocated (totalMemory), not up to
        // maxMemory.
        return java.lang.Runtime.getRuntime().freeMemory();
    }

    /*
     * (non-Javadoc)
     * @see org.alfresco.enterprise.repo.management.RuntimeMBean#getMaxMemory()
     */
    @Override
    public long getMaxMemory()
    {
        return java.lang.Runtime.getRuntime().maxMemory();
    }

    /*
     * (non-Javadoc)
     * @see org.alfresco.enterprise.repo.management.RuntimeMBean#getTotalMemory()
     */
    @Override
    public long getTotalMemory()
    {
        return java.lang.Runtime.getRuntime().totalMemory();
    }

    /*
     * (non-Javadoc)
     * @see org.alfresco.enterprise.repo.management.RuntimeMBean#getAvailableProcessors()
     */
    @Override
    public int getAvailableProcessors()
    {
        return java.lang.Runtime.getRuntime().availableProcessors();
    }

}
