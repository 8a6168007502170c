/* Stand-in of the host (Alfresco) type JobLockServiceImpl: in-memory job locks (one JVM), with expiry and release callbacks. */
package org.alfresco.repo.lock;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.service.namespace.QName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * In-memory {@link JobLockService}. A lock is free when it has expired and has no active refresh callback
 * (the callback stands for the host's background refresh).
 */
public class JobLockServiceImpl implements JobLockService
{
    private static final Log LOGGER = LogFactory.getLog(JobLockServiceImpl.class);

    private final ConcurrentHashMap<QName, LockEntry> locks = new ConcurrentHashMap<>();

    @Override
    public String getLock(QName lockQName, long timeToLive)
    {
        String token = UUID.randomUUID().toString();
        LockEntry taken = locks.compute(lockQName, (name, current) ->
                current == null || current.isFree() ? new LockEntry(token, timeToLive) : current);
        if (!taken.token.equals(token))
        {
            throw new LockAcquisitionException("Lock " + lockQName + " is held by another token.");
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Lock taken: " + lockQName + ": " + token);
        }
        return token;
    }

    @Override
    public void refreshLock(String lockToken, QName lockQName, long timeToLive, JobLockRefreshCallback callback)
    {
        LockEntry entry = locks.get(lockQName);
        if (entry == null || !entry.token.equals(lockToken))
        {
            throw new LockAcquisitionException("Lock " + lockQName + " is not held by token " + lockToken);
        }
        synchronized (entry)
        {
            entry.expiresAt = System.currentTimeMillis() + timeToLive;
            entry.callback = callback;
        }
    }

    @Override
    public boolean releaseLock(String lockToken, QName lockQName)
    {
        LockEntry entry = locks.get(lockQName);
        if (entry == null || !entry.token.equals(lockToken) || !locks.remove(lockQName, entry))
        {
            return false;
        }
        JobLockRefreshCallback callback;
        synchronized (entry)
        {
            callback = entry.callback;
            entry.callback = null;
        }
        if (callback != null)
        {
            callback.lockReleased();
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Lock released: " + lockQName + ": " + lockToken);
        }
        return true;
    }

    private static final class LockEntry
    {
        private final String token;
        private long expiresAt;
        private JobLockRefreshCallback callback;

        private LockEntry(String token, long timeToLive)
        {
            this.token = token;
            this.expiresAt = System.currentTimeMillis() + timeToLive;
        }

        private synchronized boolean isFree()
        {
            // The refresh callback's isActive is asked only here, when someone tries the lock, and
            // keeps an active holder's lock past expiry; the host instead checks it on a timer and
            // refreshes the lock while it stays active, and lockReleased is called here only from
            // releaseLock.
            return System.currentTimeMillis() > expiresAt && (callback == null || !callback.isActive());
        }
    }
}
