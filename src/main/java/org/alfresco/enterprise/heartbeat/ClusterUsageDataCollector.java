/*
 * Reports heartbeat cluster usage: the highest and lowest count of active cluster members seen
 * since the last report, plus the number of registered non-members and offline members. When the
 * cluster service reports it is initialised, the collector either deregisters itself (clustering
 * off) or subscribes to membership events. Each join can raise the cached MAX and each leave can
 * lower the cached MIN, and every such update runs under a short job lock named from the collector
 * id and the key. collectData reads both cached values into the report and then resets them to the
 * current active count, so each report covers the interval since the previous one.
 */
package org.alfresco.enterprise.heartbeat;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.alfresco.enterprise.repo.cluster.core.ClusterMembershipListener;
import org.alfresco.enterprise.repo.cluster.core.ClusterService;
import org.alfresco.enterprise.repo.cluster.core.ClusterServiceInitialisedEvent;
import org.alfresco.enterprise.repo.cluster.messenger.HazelcastMessengerFactory;
import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.repo.cache.SimpleCache;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.lock.LockAcquisitionException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationListener;

/**
 * Handles the collection of the heartbeat cluster usage data.
 *
 */
public class ClusterUsageDataCollector extends HBBaseDataCollector implements InitializingBean,
        ApplicationListener<ClusterServiceInitialisedEvent>, ClusterMembershipListener
{
    private static final Log logger = LogFactory.getLog(ClusterUsageDataCollector.class);
    private static final String MIN_KEY = "MIN";
    private static final String MAX_KEY = "MAX";
    /**
     * Time-to-live, in milliseconds, passed to both getLock and refreshLock for the lock held
     * around a single MIN or MAX update.
     */
    private static final Long LOCK_TTL = 1000L;

    private DescriptorDAO currentRepoDescriptorDAO;
    private TransactionService transactionService;
    private JobLockService jobLockService;
    private HazelcastMessengerFactory messengerFactory;
    private ClusterService clusterService;
    /**
     * Shared store for the MIN and MAX counters; getCachedValue seeds a missing key with 1, and
     * collectData overwrites both with the current active count after reading them.
     */
    private SimpleCache<String, AtomicInteger> hbClusterUsageCache;

    public ClusterUsageDataCollector(String collectorId, String collectorVersion, String cronExpression,
            HeartBeatJobScheduler hbJobScheduler)
    {
        super(collectorId, collectorVersion, cronExpression, hbJobScheduler);
    }

    public void setMessengerFactory(HazelcastMessengerFactory messengerFactory)
    {
        this.messengerFactory = messengerFactory;
    }

    public void setClusterService(ClusterService clusterService)
    {
        this.clusterService = clusterService;
    }

    public void setCurrentRepoDescriptorDAO(DescriptorDAO currentRepoDescriptorDAO)
    {
        this.currentRepoDescriptorDAO = currentRepoDescriptorDAO;
    }

    public void setTransactionService(TransactionService transactionService)
    {
        this.transactionService = transactionService;
    }

    public void setJobLockService(JobLockService jobLockService)
    {
        this.jobLockService = jobLockService;
    }

    public void setHbClusterUsageCache(SimpleCache<String, AtomicInteger> hbClusterUsageCache)
    {
        this.hbClusterUsageCache = hbClusterUsageCache;
    }

    public void afterPropertiesSet() throws Exception
    {
        // Start-up fails if any of these four collaborators is missing.
        PropertyCheck.mandatory(this, "clusterService", clusterService);
        PropertyCheck.mandatory(this, "currentRepoDescriptorDAO", currentRepoDescriptorDAO);
        PropertyCheck.mandatory(this, "messengerFactory", messengerFactory);
        PropertyCheck.mandatory(this, "jobLockService", jobLockService);
    }

    @Override
    public void onApplicationEvent(ClusterServiceInitialisedEvent event)
    {
        // With clustering off the collector deregisters and never adds a membership listener, so
        // MIN and MAX are never updated; otherwise memberJoined and memberLeft start driving the
        // cache.
        if (!event.getClusterService().isClusteringEnabled())
        {
            // Disable the cluster collector
            super.deregister();
        }
        else
        {
            // We have clustering enabled; add a membership listener
            messengerFactory.addMembershipListener(this);
        }
    }

    @Override
    public List<HBData> collectData()
    {
        logger.debug("Preparing cluster usage data...");

        // Gather data to store
        String ipAddr = clusterService.getMemberIP();
        Integer port = clusterService.getMemberPort();

        // Get data about possible membership
        RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();

        // Both counts run as the system user inside a read-only retrying transaction (the true
        // argument), and only the list sizes are reported.
        Integer nonMembersCount = AuthenticationUtil.runAsSystem(
            () -> txnHelper.doInTransaction(
                () -> clusterService.getRegisteredNonMembers(ipAddr, port).size(), true));

        Integer offlineMembersCount = AuthenticationUtil.runAsSystem(
            () -> txnHelper.doInTransaction(
                    () -> clusterService.getOfflineMembers().size(), true));

        Map<String, Object> clusterUsageValues = new HashMap<>();
        // Reading through getCachedValue seeds a missing key with 1, so a report taken before any
        // reset or membership event shows 1 for both values.
        clusterUsageValues.put("maxNumActiveNodes", getCachedValue(MAX_KEY).get());
        clusterUsageValues.put("minNumActiveNodes", getCachedValue(MIN_KEY).get());
        clusterUsageValues.put("numNodesConnectedNotInCluster", nonMembersCount);
        clusterUsageValues.put("numNodesNonCluster", offlineMembersCount);

        HBData clusterUsageData = new HBData(currentRepoDescriptorDAO.getDescriptor().getId(),
            getCollectorId(), getCollectorVersion(), new Date(), clusterUsageValues);

        // The reset runs after the HBData is built, so it does not change this report; it starts
        // the next window at the live count, e.g. 3 active nodes sets MIN and MAX to 3, then a
        // join to 4 raises MAX to 4 while MIN stays 3.
        int currentActiveNodesCount = getNumActiveNodes();
        resetDailyUsageCache(currentActiveNodesCount);

        return Arrays.asList(clusterUsageData);
    }

    @Override
    public void memberJoined(final String member, final String[] cluster)
    {
        // A join can only raise the peak, so it updates MAX only; a leave updates MIN only.
        updateCacheWithLock(MAX_KEY, this::cacheMax);
    }

    @Override
    public void memberLeft(final String member, final String[] cluster)
    {
        updateCacheWithLock(MIN_KEY, this::cacheMin);
    }

    /**
     * Runs one cache update while holding a job lock named collectorId plus key, so joins and
     * leaves reported at the same time do not overwrite each other's MIN or MAX. If the lock
     * cannot be acquired, the LockAcquisitionException is caught, the update for that event is
     * skipped, and the skip is logged at debug level.
     */
    private void updateCacheWithLock(String key, Consumer<String> cacheUpdateOperation)
    {
        QName lockQname = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, getCollectorId() + key);
        // Reports itself active until lockReleased is called; the finally block calls it so that
        // refreshing of the lock stops.
        JobLockService.JobLockRefreshCallback lockCallback = new JobLockService.JobLockRefreshCallback()
        {
            final AtomicBoolean running = new AtomicBoolean(true);
            @Override
            public void lockReleased()
            {
                this.running.set(false);
            }

            @Override
            public boolean isActive()
            {
                return this.running.get();
            }
        };

        String lockToken = null;
        try
        {
            lockToken = jobLockService.getLock(lockQname, LOCK_TTL);
            // Registers the callback so the lock keeps being renewed while isActive returns true.
            jobLockService.refreshLock(lockToken, lockQname, LOCK_TTL, lockCallback);

            if (logger.isDebugEnabled())
            {
                logger.debug("Lock acquired: " + lockQname + ": " + lockToken);
            }

            cacheUpdateOperation.accept(key);
        }
        catch(LockAcquisitionException e)
        {
            if(logger.isDebugEnabled())
            {
                logger.debug("Skipping updating cluster usage (could not get lock): " + e.getMessage());
            }
        }
        finally
        {
            // The callback is deactivated before the lock is released. lockToken stays null when
            // getLock threw, and in that case releaseLock is not called.
            lockCallback.lockReleased();
            if (lockToken != null)
            {
                jobLockService.releaseLock(lockToken, lockQname);
            }
            if (logger.isDebugEnabled())
            {
                logger.debug("Lock released: " + lockQname);
            }
        }
    }

    /**
     * Keeps the larger of the cached MAX and the live active count: cached 3 with 5 active gives
     * 5, while cached 5 with 4 active keeps 5. The result is then written back as a new entry, so
     * the cache itself holds the value and not only the object read from it.
     */
    private void cacheMax(String key)
    {
        int activeNodes = getNumActiveNodes();
        int maxValue = getCachedValue(MAX_KEY).updateAndGet(maxNodes -> Math.max(maxNodes, activeNodes));
        setCachedValue(MAX_KEY, maxValue);
        if(logger.isDebugEnabled())
        {
            logger.debug("[HB] Cluster usage - node added - max: " + getCachedValue(MAX_KEY).get());
        }
    }

    /**
     * Mirror of cacheMax for the low mark: cached 3 with 2 active gives a MIN of 2, while cached 2
     * with 4 active keeps 2.
     */
    private void cacheMin(String key)
    {
        int activeNodes = getNumActiveNodes();
        int minValue = getCachedValue(MIN_KEY).updateAndGet(minNodes -> Math.min(minNodes, activeNodes));
        setCachedValue(MIN_KEY, minValue);
        if(logger.isDebugEnabled())
        {
            logger.debug("[HB] Cluster usage - node removed - min: " + getCachedValue(MIN_KEY).get());
        }
    }

    /**
     * Counts active members as the system user in a read-only retrying transaction and logs the
     * count at debug level before unboxing it.
     */
    protected int getNumActiveNodes()
    {
        RetryingTransactionHelper txnHelper = transactionService.getRetryingTransactionHelper();
        Integer numNodes = AuthenticationUtil.runAsSystem(
                () -> txnHelper.doInTransaction(
                        clusterService::getNumActiveClusterMembers,
                        true
                )
        );
        if(logger.isDebugEnabled())
        {
            logger.debug("[HB] Cluster usage - active nodes: " + numNodes);
        }
        return numNodes;
    }

    /**
     * Gets cached value associated with a key.
     * If no value is cached for the specified key, value of 1 will be cached.
     *
     * @param key Cache key
     * @return Cached value
     */
    protected AtomicInteger getCachedValue(String key)
    {
        if(!hbClusterUsageCache.contains(key))
        {
            setCachedValue(key, 1);
        }
        return hbClusterUsageCache.get(key);
    }

    /**
     * Each call stores a new AtomicInteger and replaces whatever object the key held before.
     */
    private void setCachedValue(String key, int value)
    {
        hbClusterUsageCache.put(key, new AtomicInteger(value));
    }

    /**
     * Starts a new reporting window in which both MIN and MAX equal the current active count.
     */
    private void resetDailyUsageCache(int currentActiveNodesCount)
    {
        setCachedValue(MAX_KEY, currentActiveNodesCount);
        setCachedValue(MIN_KEY, currentActiveNodesCount);
    }
}
