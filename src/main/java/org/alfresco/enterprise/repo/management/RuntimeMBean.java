package org.alfresco.enterprise.repo.management;

/**
 * AMP runtime information
 * 
 *  
 */
public interface RuntimeMBean
{
    /**
     * Heap setting
     * 
     * @return the amount of free memory in the Java Virtual Machine.
     */
    long getFreeMemory();

    /**
     * Heap setting
     * 
     * @return  the maximum amount of memory that the Java virtual machine will attempt to use.
     */
    long getMaxMemory();

    /**
     * Heap size
     * 
     * @return  the total amount of memory in the Java virtual machine.
     */
    long getTotalMemory();

    /**
     * Number of available processors
     * 
     * @return  the number of processors available to the Java virtual machine.
     */
    int getAvailableProcessors();
}
