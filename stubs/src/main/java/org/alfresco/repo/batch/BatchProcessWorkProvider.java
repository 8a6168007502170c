/* Stand-in of the host (Alfresco) type BatchProcessWorkProvider: hands out work to a BatchProcessor. */
package org.alfresco.repo.batch;

import java.util.Collection;

/**
 * Source of the entries a {@link BatchProcessor} works on.
 *
 * @param <T> the entry type
 */
public interface BatchProcessWorkProvider<T>
{
    /**
     * @return an estimate of the total number of entries
     */
    int getTotalEstimatedWorkSize();

    /**
     * @return an estimate of the total number of entries, as a long
     */
    long getTotalEstimatedWorkSizeLong();

    /**
     * @return the next entries; empty when there is no more work
     */
    Collection<T> getNextWork();
}
