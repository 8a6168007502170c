package org.alfresco.enterprise.repo.management;

import javax.management.openmbean.CompositeData;

/**
 * Management interface for interacting with the Relational Query Accelerator
 */
public interface RqaQuerySetMBean
{
    /**
     * Refresh the list of queryset config files.
     * 
     * @return a success or fail message key for localisation
     */
    public String refreshQuerySets();

    /**
     * Checks and retrieves the status of the queryset
     * 
     * @param qsName
     * @param qsVersion
     */
    public String getQuerySetStatus(String qsName, String qsVersion);

    /**
     * Remove the specified queryset from fact tables and from the internal queryset register.
     * 
     * @param qsName
     * @param qsVersion
     * @return a success or fail message key for localisation
     */
    public String removeQuerySet(String qsName, String qsVersion);

    /**
     * Return a list of all querysets present in the fact tables as CompositeData objects.
     */
    public CompositeData[] getQuerySets();
}
