/* Stand-in of the host (Alfresco) type JobLockService: named, time-limited locks that keep jobs from running twice at once. */
package org.alfresco.repo.lock;

import org.alfresco.service.namespace.QName;

/**
 * Service for exclusive job locks.
 */
public interface JobLockService
{
    /**
     * Takes a lock.
     *
     * @param lockQName  the lock name
     * @param timeToLive how long the lock lasts, in milliseconds
     * @return the lock token
     * @throws LockAcquisitionException if another holder has the lock
     */
    String getLock(QName lockQName, long timeToLive);

    /**
     * Extends a held lock and registers a callback told when it is released.
     *
     * @param lockToken  the token from getLock
     * @param lockQName  the lock name
     * @param timeToLive the new time to live, in milliseconds
     * @param callback   the callback; the lock stays held while it is active
     * @throws LockAcquisitionException if the token does not hold the lock
     */
    void refreshLock(String lockToken, QName lockQName, long timeToLive, JobLockRefreshCallback callback);

    /**
     * Releases a lock held with the token.
     *
     * @return true if the token held the lock
     */
    boolean releaseLock(String lockToken, QName lockQName);

    /**
     * Callback of a refreshed lock.
     */
    interface JobLockRefreshCallback
    {
        /**
         * @return true while the job still needs the lock
         */
        boolean isActive();

        /**
         * Called when the lock has been released.
         */
        void lockReleased();
    }
}
