/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.jobs.HeartBeatJobScheduler: schedules each registered heartbeat collector as a Quartz cron job that collects its data and hands it to the collector service. */
package org.alfresco.heartbeat.jobs;

import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

public class HeartBeatJobScheduler
{
    private static final Log logger = LogFactory.getLog(HeartBeatJobScheduler.class);

    private static final String JOB_GROUP = "heartbeat";
    private static final String COLLECTOR_KEY = "collector";
    private static final String SERVICE_KEY = "collectorService";

    private Scheduler scheduler;

    public void setScheduler(Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    public void scheduleJob(HBBaseDataCollector collector)
    {
        if (scheduler == null || collector.getCronExpression() == null)
        {
            logger.warn("Heartbeat collector not scheduled (no scheduler or cron): " + collector.getCollectorId());
            return;
        }
        JobKey jobKey = getJobKey(collector);
        JobDataMap jobDataMap = new JobDataMap();
        jobDataMap.put(COLLECTOR_KEY, collector);
        jobDataMap.put(SERVICE_KEY, collector.getHbDataCollectorService());
        JobDetail jobDetail = JobBuilder.newJob(CollectorJob.class)
                .withIdentity(jobKey)
                .usingJobData(jobDataMap)
                .build();
        Trigger trigger = TriggerBuilder.newTrigger()
                .withIdentity(jobKey.getName(), JOB_GROUP)
                .withSchedule(CronScheduleBuilder.cronSchedule(collector.getCronExpression()))
                .build();
        try
        {
            scheduler.deleteJob(jobKey);
            scheduler.scheduleJob(jobDetail, trigger);
            logger.debug("Scheduled heartbeat collector " + collector.getCollectorId() + " with cron "
                    + collector.getCronExpression());
        }
        catch (SchedulerException e)
        {
            logger.error("Unable to schedule heartbeat collector " + collector.getCollectorId(), e);
        }
    }

    public void unscheduleJob(HBBaseDataCollector collector)
    {
        if (scheduler == null)
        {
            return;
        }
        try
        {
            scheduler.deleteJob(getJobKey(collector));
        }
        catch (SchedulerException e)
        {
            logger.error("Unable to unschedule heartbeat collector " + collector.getCollectorId(), e);
        }
    }

    private JobKey getJobKey(HBBaseDataCollector collector)
    {
        return new JobKey(collector.getCollectorId(), JOB_GROUP);
    }

    /**
     * The Quartz job: collects the data of the collector in its job data map and hands it to the collector service.
     */
    public static class CollectorJob implements Job
    {
        @Override
        public void execute(JobExecutionContext context)
        {
            JobDataMap dataMap = context.getJobDetail().getJobDataMap();
            HBBaseDataCollector collector = (HBBaseDataCollector) dataMap.get(COLLECTOR_KEY);
            HBDataCollectorService service = (HBDataCollectorService) dataMap.get(SERVICE_KEY);
            try
            {
                service.collectAndSendData(collector);
            }
            catch (RuntimeException e)
            {
                logger.error("Heartbeat collector " + collector.getCollectorId() + " failed", e);
            }
        }
    }
}
