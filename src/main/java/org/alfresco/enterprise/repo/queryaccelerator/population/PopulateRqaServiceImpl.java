/*
 * Runs the initial population of RQA tables for query sets in NEW status as a one-off background
 * Quartz job, and keeps track of running workers so they can be cancelled. start builds one worker
 * per NEW query set through workerObjectProvider and registers it under its table name. It then
 * hands all the workers to a single job that fires immediately. stop cancels a registered worker
 * and removes it, and each worker also removes itself through its finish callback. enabled
 * defaults to false, so start does nothing unless it is set.
 */
package org.alfresco.enterprise.repo.queryaccelerator.population;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.springframework.beans.factory.InitializingBean;

/**
 * This bean is responsible for crawling the main alfresco database table and
 * populating new RQA tables with their content that does not exist there
 * yet through background worker threads.
 *
 * @see PopulateRqaTableWorker
 */
public class PopulateRqaServiceImpl implements PopulateRqaService, InitializingBean
{
    private static final Log LOGGER = LogFactory.getLog(PopulateRqaServiceImpl.class);

    private QuerySetConfigService querySetConfigService;
    private Function<QuerySetInfo, PopulateRqaTableWorker> workerObjectProvider;
    private Scheduler scheduler;
    private boolean enabled;

    /**
     * Table name to running worker. It is a concurrent map because finish callbacks, stop and
     * getWorkersRegistry can all reach it.
     */
    private final Map<String, PopulateRqaTableWorker> workerRegistry = new ConcurrentHashMap<>();

    public void setQuerySetConfigService(QuerySetConfigService querySetConfigService)
    {
        this.querySetConfigService = querySetConfigService;
    }

    public void setWorkerObjectProvider(Function<QuerySetInfo, PopulateRqaTableWorker> workerObjectProvider)
    {
        this.workerObjectProvider = workerObjectProvider;
    }

    public void setScheduler(Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "querySetConfigService", querySetConfigService);
        PropertyCheck.mandatory(this, "workerObjectProvider", workerObjectProvider);
        PropertyCheck.mandatory(this, "scheduler", scheduler);
    }

    @Override
    public void start(Collection<QuerySetInfo> querySets)
    {
        if (!enabled)
        {
            LOGGER.info("Query accelerator service is disabled.");
            return;
        }
        // Keyed by table name in query-set order. If two query sets share a table name, both
        // workers are created, but the later one replaces the earlier one here and in
        // workerRegistry.
        Map<String, PopulateRqaTableWorker> workers = new LinkedHashMap<>(querySets.size());
        querySets.forEach(q -> {
            // Query sets in any other status are skipped. If none are NEW, nothing is scheduled.
            if (q.getStatus() == QuerySetStatus.NEW)
            {
                workers.put(q.getTableName(), createWorker(q));
            }
        });
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Number of PopulateRqaTableWorkers found: " + workers.size());
        }
        try
        {
            if (!workers.isEmpty())
            {
                schedule(workers);
            }
        }
        catch (SchedulerException ex)
        {
            throw new AlfrescoRuntimeException("Unable to schedule PopulateRqaTableWorker(s)", ex);
        }
    }

    private void schedule(Map<String, PopulateRqaTableWorker> workers) throws SchedulerException
    {
        JobDataMap jobDataMap = new JobDataMap();
        // The whole worker map travels to the job under JOB_DATA_WORKER, so one job runs every
        // worker of this call.
        jobDataMap.put(PopulateRqaTableWorker.PopulateRqaTableJob.JOB_DATA_WORKER, workers);
        // The job and trigger identities are fixed, so each scheduler holds at most one population
        // job at a time.
        JobDetail jobDetail = JobBuilder.newJob()
                .withIdentity("PopulateRqaTableWorker_job")
                .usingJobData(jobDataMap)
                .ofType(PopulateRqaTableWorker.PopulateRqaTableJob.class)
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity("PopulateRqaTableWorker_trigger")
                .startNow()
                .build();

        // Removing the trigger with the same key first also lets Quartz delete the non-durable job
        // left from an earlier call. Without this, scheduleJob would fail with an already-existing
        // key when start runs again.
        scheduler.unscheduleJob(trigger.getKey());
        scheduler.scheduleJob(jobDetail, trigger);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("PopulateRqaTableWorker(s) is started on process " + ManagementFactory.getRuntimeMXBean()
                                                                                               .getName()
                         + " (just in case you want to kill this JVM as we do not use daemon executors here)");
        }
    }

    private PopulateRqaTableWorker createWorker(QuerySetInfo querySetInfo)
    {
        PopulateRqaTableWorker worker = workerObjectProvider.apply(querySetInfo);
        // The worker is registered before the finish callback is attached. The callback removes by
        // table name, so it clears whatever worker is registered under that name at that moment.
        workerRegistry.put(querySetInfo.getTableName(), worker);
        worker.setQuerySetConfigService(querySetConfigService);
        worker.addOnFinishCallback(qs -> workerRegistry.remove(querySetInfo.getTableName()));
        return worker;
    }

    @Override
    public boolean stop(QuerySetInfo querySet, Consumer<QuerySetInfo> callback)
    {
        PopulateRqaTableWorker worker = workerRegistry.get(querySet.getTableName());
        if (worker != null)
        {
            LOGGER.info("Cancelling population for table " + querySet.getTableName());
            // The caller's callback goes to the worker's cancel. The worker is then dropped from
            // the registry right away, whether or not its own finish callback runs later.
            worker.cancel(callback);
            workerRegistry.remove(querySet.getTableName());
        }
        else if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Cancel population request for table " + querySet.getTableName() + " but no workers are present!");
        }
        // Returns true only when a registered worker was found and cancelled.
        return (worker != null);
    }

    /**
     * @return Returns an immutable copy of the active registry of {@link PopulateRqaTableWorker}
     */
    public Map<String, PopulateRqaTableWorker> getWorkersRegistry()
    {
        // A point-in-time immutable snapshot. Workers registered or removed later are not
        // reflected in it.
        return Map.copyOf(workerRegistry);
    }

}
