/*
 * Fills one query-set table by walking the repository's node-id space in fixed-size ranges, then
 * activates the query set if the run succeeded or marks it obsolete if not. execute takes a
 * cluster job lock named after the table, keeps renewing it while the shared progress object says
 * work is in progress, and calls doWork. doWork builds a population context from the DAO, sets the
 * status to in progress, and drives a single-threaded BatchProcessor. In that processor the work
 * provider hands out id ranges and the batch worker inserts the rows for each range. One
 * PopulateRqaTableWorkResult instance is shared by all these pieces and by cancel, which only sets
 * a flag that the provider and the worker poll.
 */
package org.alfresco.enterprise.repo.queryaccelerator.population;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetUtils;
import org.alfresco.enterprise.repo.queryaccelerator.dao.RqaDAO;
import org.alfresco.enterprise.repo.queryaccelerator.population.config.RqaWorkerConfig;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.lock.LockAcquisitionException;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.extensions.surf.util.ParameterCheck;
import org.springframework.lang.NonNull;

/**
 * Spring wires the DAOs through setters, and afterPropertiesSet must pass before execute is
 * called. Each instance is bound to one query set for its whole lifetime.
 */
public class PopulateRqaTableWorker implements ApplicationContextAware, InitializingBean
{
    private static final Log LOGGER = LogFactory.getLog(PopulateRqaTableWorker.class);

    private static final String WORKER_NAME_PREFIX = "PopulateRqaTableWorker_";

    /**
     * Using DAOs directly
     */
    private NodeDAO nodeDAO;
    private RqaDAO rqaDAO;
    private JobLockService jobLockService;
    private RetryingTransactionHelper retryingTransactionHelper;
    private QuerySetConfigService querySetConfigService;
    private ApplicationContext applicationContext;
    private int batchSize = RqaWorkerConfig.BATCH_SIZE_DEFAULT;
    private final QuerySetInfo querySetInfo;

    /**
     * Both are derived from the table name in the constructor. Workers for different tables
     * therefore use different locks, while two workers for the same table exclude each other.
     */
    private final String workerName;
    private final QName lock;
    /**
     * The lock is renewed through the refresh callback while work is in progress, so this
     * one-minute TTL does not cap how long a run may take.
     */
    private static final long LOCK_TTL = 1 * 60 * 1000L; // A Minute in ms
    /**
     * With a single worker thread, ranges are inserted one at a time against the one shared
     * populationContext.
     */
    private final static int THREAD_COUNT = 1;
    /**
     * The work provider stops handing out ranges once errors exceeds this, so the 101st failed
     * range ends the run. Any error at all still leaves the query set obsolete.
     */
    public final static int MAX_ERRORS = 100;
    /**
     * Backed by a ConcurrentHashMap so that cancel can add callbacks while invokeOnFinishCallbacks
     * iterates them. The same instance is stored once, and entries are never removed, so a
     * callback runs at the end of every later doWork.
     */
    private final Set<Consumer<QuerySetInfo>> onFinishCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * This one progress instance is shared with the batch worker, the work provider, the lock
     * callback and callers of getProgress. Nothing here resets it, so its counters and flags carry
     * over between executions.
     */
    private final PopulateRqaTableWorkResult progress = new PopulateRqaTableWorkResult();
    /**
     * Assigned at the start of each doWork and read by every batch; it is null before the first
     * run.
     */
    private QuerySetPopulationContext populationContext;

    public PopulateRqaTableWorker(QuerySetInfo querySetInfo)
    {
        // A null query set is rejected here because the worker name and the lock are derived from
        // it right away.
        ParameterCheck.mandatory("querySetInfo", querySetInfo);
        this.querySetInfo = querySetInfo;
        workerName = WORKER_NAME_PREFIX + querySetInfo.getTableName();
        lock = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI, workerName);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Worker '" + workerName + "' created for table '" + querySetInfo.getTableName() + "'");
        }
    }

    /**
     * Set the {@link NodeDAO node DAO}
     */
    public void setNodeDAO(NodeDAO nodeDAO)
    {
        this.nodeDAO = nodeDAO;
    }

    /**
     * Set the DAO for working with the queryset tables
     */
    public void setRqaDAO(RqaDAO rqaDAO)
    {
        this.rqaDAO = rqaDAO;
    }

    /**
     * Injects the service that protects the jobs from running on more than one application instance at a time.
     */
    public void setJobLockService(JobLockService jobLockService)
    {
        this.jobLockService = jobLockService;
    }

    /**
     * Transaction helper used by the batch processor.
     */
    public void setRetryingTransactionHelper(RetryingTransactionHelper retryingTransactionHelper)
    {
        this.retryingTransactionHelper = retryingTransactionHelper;
    }

    /**
     * Required for state tracking
     */
    public void setQuerySetConfigService(QuerySetConfigService querySetConfigService)
    {
        this.querySetConfigService = querySetConfigService;
    }


    /**
     * Sets the width of each node-id range. The work provider reads it on every getNextWork call.
     */
    public void setBatchSize(int batchSize)
    {
        this.batchSize = batchSize;
    }

    @Override
    public void setApplicationContext(@NonNull ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Startup fails if any of these four collaborators is unset.
        PropertyCheck.mandatory(this, "nodeDAO", nodeDAO);
        PropertyCheck.mandatory(this, "rqaDAO", rqaDAO);
        PropertyCheck.mandatory(this, "jobLockService", jobLockService);
        PropertyCheck.mandatory(this, "retryingTransactionHelper", retryingTransactionHelper);
    }

    /**
     * Registers a callback to be invoked when the population finishes.
     *
     * @param callback
     *            receives the querySetInfo when the population finishes.
     */
    void addOnFinishCallback(Consumer<QuerySetInfo> callback)
    {
        onFinishCallbacks.add(callback);
    }

    /**
     * Runs one population under the cluster lock and always returns the shared progress object,
     * whether the run finished, failed, or was skipped because another holder owns the lock.
     * Exceptions other than lock acquisition are logged and not rethrown.
     */
    public PopulateRqaTableWorkResult execute()
    {
        String lockToken = null; 
        // JobLockService keeps renewing the lock while isActive returns true. If the lock is lost,
        // lockReleased clears inProgress so that renewal stops, but doWork does not check this
        // flag and keeps running.
        JobLockService.JobLockRefreshCallback lockCallback = new JobLockService.JobLockRefreshCallback()
        {
            @Override
            public boolean isActive()
            {
                return progress.inProgress.get();
            }

            @Override
            public void lockReleased()
            {
                progress.inProgress.set(false);
            }
        };
        
        try
        {
            // Set before the lock is taken so that the refresh callback starts out active.
            progress.inProgress.set(true);
            // Throws LockAcquisitionException when another holder owns the lock. lockToken then
            // stays null, so the finally block skips the release.
            lockToken = jobLockService.getLock(lock, LOCK_TTL);
            jobLockService.refreshLock(lockToken, lock, LOCK_TTL, lockCallback);

            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info(workerName + ": Starting");
            }
            doWork();
            if (LOGGER.isInfoEnabled())
            {
                LOGGER.info(workerName + ": " + progress);
            }
        }
        catch (LockAcquisitionException e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Skipping " + workerName + " job: "+e.getMessage());
            }
        }
        catch (Exception e)
        {
            progress.inProgress.set(false);
            LOGGER.error(workerName + " job " + progress);
            LOGGER.error("Stopping " + workerName + " job with exception.", e);
        }
        finally
        {
            // lockToken is null only when getLock failed. Releasing here also covers the case
            // where doWork threw.
            if(lockToken != null)
            {
                jobLockService.releaseLock(lockToken, lock);    
            }
            
            // Cleared last so that the refresh callback stops renewing on the success path as
            // well.
            progress.inProgress.set(false);
        }
        
        return progress;
    }

    /**
     * Attempts to cancel execution.
     * <p>
     * The job is either stopped once the currently in-progress batch executions are finished OR immediately if there is
     * no batch in progress. Either way, the job should then abort.
     */
    public void cancel(Consumer<QuerySetInfo> callback)
    {
        // The callback runs only from doWork's finally block, so if no population is running it
        // waits for the next one. The flag is polled by the work provider before each range and by
        // the batch worker before each insert.
        addOnFinishCallback(callback);
        progress.cancelled.set(true);
    }

    /** Quartz Job implementation */

    public static class PopulateRqaTableJob implements Job
    {

        public static final String JOB_DATA_WORKER = "PopulateRqaTableWorker";

        /**
         * The job data must hold a Map under JOB_DATA_WORKER whose values are all workers.
         * Anything else throws before any worker runs.
         */
        @Override
        public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException
        {
            JobDataMap jobDataMap = jobExecutionContext.getJobDetail().getJobDataMap();
            Object job = jobDataMap.get(JOB_DATA_WORKER);
            if (!(job instanceof Map<?, ?>))
            {
                throw new AlfrescoRuntimeException(
                            JOB_DATA_WORKER + " data '" + JOB_DATA_WORKER + "' must reference a "
                                        + Map.class.getSimpleName());
            }
            Map<?, ?> workers = (Map<?, ?>) job;
            // Workers run one after another on the Quartz thread, in map iteration order. A
            // non-worker value throws partway through, after the earlier workers have already run
            // and before the later ones start. Each worker catches its own failures inside
            // execute, so those failures do not stop the loop.
            workers.values().forEach(w -> {
                if (!(w instanceof PopulateRqaTableWorker))
                {
                    throw new AlfrescoRuntimeException(
                                JOB_DATA_WORKER + " data '" + JOB_DATA_WORKER + "' must reference a map of "
                                            + PopulateRqaTableWorker.class.getSimpleName());
                }
                PopulateRqaTableWorker worker = (PopulateRqaTableWorker) w;
                worker.execute();
            });
        }
    }


    /**
     * Populates the query set table in batches of node id ranges, then activates the query set on success or marks it
     * obsolete otherwise.
     */
    synchronized void doWork()
    {
        // The name and version parsed here are used for every status update below.
        Pair<String, Integer> nameVersionPair = QuerySetUtils.getNameVersionPair(querySetInfo.getTableName());
        String name = nameVersionPair.getFirst();
        Integer version = nameVersionPair.getSecond();

        try
        {
            try
            {
              populationContext = rqaDAO.createPopulationContext(querySetInfo);
            }
            catch(AlfrescoRuntimeException ex)
            {
                // A context that cannot be built marks the query set obsolete before the error
                // propagates. execute logs the error, and the finally block still runs the
                // callbacks.
                querySetConfigService.updateRegisteredStatus(name, version, QuerySetStatus.OBSOLETE, querySetInfo);
                throw ex;
            }

            if (LOGGER.isDebugEnabled())
            {
                String sql = rqaDAO.computePopulateTableSQLSample(populationContext);
                // Collapses all whitespace so that the multi-line SQL logs on a single line.
                sql = sql.replaceAll("\\s+", " ");
                LOGGER.debug("Sample SQL to be executed for population: " + sql);
            }

            // The status becomes INPROGRESS only after the context is built, so a failed build
            // goes straight to OBSOLETE.
            querySetConfigService.updateRegisteredStatus(name, version, QuerySetStatus.INPROGRESS, querySetInfo);
            BatchProcessor.BatchProcessWorker<Pair<Long, Long>> worker = new PopulateRqaTableBatch(progress);
            BatchProcessor<Pair<Long, Long>> batchProcessor = createBatchProcessor();

            // Forces writable transactions for the inserts. The setting stays on the injected
            // helper after this method returns.
            this.retryingTransactionHelper.setForceWritable(true);
            batchProcessor.process(worker, false);

            // Called whether the run succeeded, failed or was cancelled, and before the status
            // decision.
            rqaDAO.onPopulationFinished(populationContext);
            // success is set only when the provider walks past the highest node id. A cancelled
            // run, or one stopped by too many errors, therefore lands in the else branch, and so
            // does any run with a single failed range, because errors must be zero.
            if (progress.success.get() && progress.errors.get() == 0)
            {
                LOGGER.info("Population is done. Activating table [ name: " + name + "  version: " + version + "]");
                querySetConfigService.activateQuerySet(name, version);
            }
            else
            {
                LOGGER.info("Population FAILED . Setting table [ name: " + name + "  version: " + version
                            + "]  status to: " + QuerySetStatus.OBSOLETE);
                querySetConfigService.updateRegisteredStatus(name, version, QuerySetStatus.OBSOLETE, querySetInfo);
            }
        }
        finally
        {
            invokeOnFinishCallbacks();
        }
    }

    /**
     * Protected factory. The provider it builds reads the maximum node id once, so nodes created
     * after this call lie outside the run. The processor uses one worker thread and one range per
     * batch.
     */
    protected BatchProcessor<Pair<Long, Long>> createBatchProcessor()
    {
        BatchProcessWorkProvider<Pair<Long, Long>> workProvider = new PopulateRqaTableWorkProvider(progress);
        BatchProcessor<Pair<Long, Long>> batchProcessor = new BatchProcessor<>(workerName,
                    retryingTransactionHelper,
                    workProvider,
                    THREAD_COUNT,
                    1,
                    applicationContext,
                    LOGGER,
                    1_000);
        return batchProcessor;
    }

    public PopulateRqaTableWorkResult getProgress()
    {
        return progress;
    }

    /**
     * Each callback receives the query set. An exception from one callback is logged and the
     * remaining callbacks still run.
     */
    void invokeOnFinishCallbacks()
    {
        onFinishCallbacks.forEach(call -> {
            try
            {
                call.accept(querySetInfo);
            }
            catch (Exception unexpected)
            {
                LOGGER.warn("Unexpected exception!", unexpected);
            }
        });
    }

    /**
     * Inserts the rows for one node-id range per call, using the populationContext that doWork
     * built.
     */
    private class PopulateRqaTableBatch extends BatchProcessor.BatchProcessWorkerAdaptor<Pair<Long, Long>>
    {
        private final PopulateRqaTableWorkResult progress;

        public PopulateRqaTableBatch(PopulateRqaTableWorkResult progress)
        {
            super();
            this.progress = progress;
        }

        @Override
        public void process(Pair<Long, Long> entry) throws java.lang.Throwable
        {
            // A cancelled run skips any ranges already handed out, without counting them.
            if (progress.isCancelled())
            {
                return;
            }
            long minNodeId = entry.getFirst();
            long maxNodeId = entry.getSecond();
            // Counts the id span, not the number of nodes: range (1001, 2001) adds 1000 whether or
            // not those ids exist.
            progress.dataProcessed.getAndAdd(maxNodeId - minNodeId);
            try
            {

                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Inserting rows into " + querySetInfo.getTableName() + " table from node ids range of ["
                                + minNodeId + ".." + maxNodeId + "]");
                }

                int result = rqaDAO.populateTable(populationContext, minNodeId, maxNodeId);
                // populateTable returns -1 when no count is available (see the log branch below),
                // and Math.max keeps that value from lowering the total.
                progress.dataInserted.addAndGet(Math.max(result, 0));

                if (LOGGER.isDebugEnabled())
                {
                    if (result != -1)
                    {
                        LOGGER.debug("Inserted [" + result + "] rows into " + querySetInfo.getTableName()
                                    + " table from node ids range of [" + minNodeId + ".." + maxNodeId + "]");
                    }
                    else
                    {
                        LOGGER.debug("Populated rows into " + querySetInfo.getTableName()
                                    + " table from node ids range of [" + minNodeId + ".." + maxNodeId + "]");
                    }
                }
            }
            catch (Exception ex)
            {
                LOGGER.debug("Unexpected exception populating " + querySetInfo.getTableName(), ex);
                // The error is counted before the rethrow so that the failure still reaches
                // BatchProcessor and the provider can stop after MAX_ERRORS.
                progress.errors.incrementAndGet();
                throw ex;
            }
        }
    }

    /**
     * Hands out consecutive ranges of batchSize ids starting from the lowest node id, and keeps
     * the start of each range in progress.currentMinNodeId.
     */
    private class PopulateRqaTableWorkProvider implements BatchProcessWorkProvider<Pair<Long, Long>>
    {
        private final PopulateRqaTableWorkResult progress;
        private final long highestNodeId;

        private PopulateRqaTableWorkProvider(PopulateRqaTableWorkResult progress)
        {
            super();
            this.progress = progress;
            this.highestNodeId = nodeDAO.getMaxNodeId();
        }

        @Override
        public int getTotalEstimatedWorkSize()
        {
          // Returns -1 when the highest id does not fit in an int; the long variant below gives
          // the exact value.
          return (highestNodeId > Integer.MAX_VALUE ? -1 : (int) highestNodeId);
        }

        @Override
        public long getTotalEstimatedWorkSizeLong()
        {
            return highestNodeId;
        }

        @Override
        public Collection<Pair<Long, Long>> getNextWork()
        {
            // Stop once there are no more tasks to give out
            if (progress.isCancelled())
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Populate Rqa table work terminating; cancelled by user. - " + progress);
                }
                return Collections.emptyList();
            }

            // Checked before the end test, so a run with too many errors never reaches
            // markSuccess.
            if (progress.errors.get() > MAX_ERRORS)
            {
                LOGGER.warn("Populate Rqa table work terminating; too many errors. - " + progress);
                return Collections.emptyList();
            }

            // Compares the start of the last range handed out. Example with batchSize 1000, lowest
            // id 1 and highest 2500: the calls return (1,1001), (1001,2001), (2001,3001) and
            // (3001,4001). The next call sees 3001 > 2500, marks success and returns nothing.
            if (progress.currentMinNodeId.get() > highestNodeId)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Populate Rqa table finished, no more records to insert! - " + progress);
                }

                progress.markSuccess();
                return Collections.emptyList();
            }

            long minNodeId;
            // Zero means no range has been handed out yet, so the first call starts at the lowest
            // existing node id rather than at zero. Later calls advance by batchSize, so each
            // range starts at the previous range's end id.
            if (progress.currentMinNodeId.get() == 0)
            {
                minNodeId = nodeDAO.getMinNodeId();
                progress.currentMinNodeId.set(minNodeId);
            }
            else
            {
                minNodeId = progress.currentMinNodeId.addAndGet(batchSize);
            }
            long maxNodeId = minNodeId + batchSize;

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Returning new work - min=" + minNodeId + ", max=" + maxNodeId);
            }

            // Returns exactly one range per call. An empty list tells BatchProcessor that there is
            // no more work.
            return List.of(new Pair<Long, Long>(minNodeId, maxNodeId));
        }
    }

    /**
     * Every field is atomic because the batch threads and callers of cancel or getProgress may
     * read and write them from different threads.
     */
    public static class PopulateRqaTableWorkResult
    {
        final AtomicBoolean success = new AtomicBoolean(false);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Read by the lock refresh callback in execute; it is true while a run holds the lock.
         */
        final AtomicBoolean inProgress = new AtomicBoolean(false);
        final AtomicLong dataProcessed = new AtomicLong(0);
        final AtomicLong dataInserted = new AtomicLong(0);
        final AtomicInteger errors = new AtomicInteger(0);
        /**
         * The start of the last range handed out; 0 means none has been handed out yet.
         */
        final AtomicLong currentMinNodeId = new AtomicLong(0);

        public long getDataProcessed()
        {
            return dataProcessed.get();
        }

        public long getDataInserted()
        {
            return dataInserted.get();
        }

        public int getErrors()
        {
            return errors.get();
        }

        public boolean isCancelled()
        {
            return cancelled.get();
        }

        /** Sets success to true. */
        void markSuccess()
        {
            success.set(true);
        }

        @Override
        public String toString()
        {
            // Example: 1500 inserted, a 3000-id span and 0 errors gives "Inserted 1500 out of
            // matched 3000 query. [ 0 Errors]".
            return String.format("Inserted %4d out of matched %4d query. [%2d Errors]", dataInserted.get(), dataProcessed.get(),
                    errors.get());
        }
    }
}
