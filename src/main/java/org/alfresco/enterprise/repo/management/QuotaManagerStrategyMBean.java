package org.alfresco.enterprise.repo.management;

/**
 * Usage and the usage limit are exposed in both bytes and megabytes, but only the megabyte values
 * can be written. The byte limit can change only through setMaxUsageMB. The file size limit is an
 * int in megabytes.
 */
public interface QuotaManagerStrategyMBean
{

    /**
     * Get the current amount of disk space used, in bytes.
     */
    long getCurrentUsageBytes();

    /**
     * Get the current amount of disk space used, in megabytes.
     */
    double getCurrentUsageMB();

    /**
     * Get the maximum amount of disk space that the repository can use before it starts 
     * refusing to add any more new content
     */
    long getMaxUsageBytes();

    /**
     * Get the maximum amount of disk space that the repository can use before it starts 
     * refusing to add any more new content
     */
    long getMaxUsageMB(); 
    
    
    /**
     * Set the maximum amount of disk space that the repository can use before it starts 
     * refusing to add any more new content
     */
    void setMaxUsageMB(long maxUsageMB);

    /**
     * Get the maximum size of a file in megabytes.  If a user attempts to upload a file 
     * greater than this size, the repository will refuse it.
     */
    int getMaxFileSizeMB();


    /**
     * Set the maximum size of a file in megabytes.  If a user attempts to upload a file 
     * greater than this size, the repository will refuse it.
     * @param maxFileSizeMB the maximum file size in megabytes.
     */
    void setMaxFileSizeMB(int maxFileSizeMB); 

}
