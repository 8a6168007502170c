/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.HBBaseDataCollector: the base of a heartbeat data collector; register() puts it in the collector service and schedules it, deregister() undoes both. */
package org.alfresco.heartbeat;

import java.util.List;

import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.service.cmr.repository.HBDataCollectorService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class HBBaseDataCollector
{
    private static final Log logger = LogFactory.getLog(HBBaseDataCollector.class);

    private final String collectorId;
    private final String collectorVersion;
    private final String cronExpression;
    private final HeartBeatJobScheduler hbJobScheduler;
    private HBDataCollectorService hbDataCollectorService;

    public HBBaseDataCollector(String collectorId, String collectorVersion, String cronExpression,
            HeartBeatJobScheduler hbJobScheduler)
    {
        this.collectorId = collectorId;
        this.collectorVersion = collectorVersion;
        this.cronExpression = cronExpression;
        this.hbJobScheduler = hbJobScheduler;
    }

    public abstract List<HBData> collectData();

    public void register()
    {
        if (hbDataCollectorService == null)
        {
            logger.warn("No heartbeat collector service set, collector not registered: " + collectorId);
            return;
        }
        if (hbDataCollectorService.registerCollector(this) && hbJobScheduler != null)
        {
            hbJobScheduler.scheduleJob(this);
        }
    }

    public void deregister()
    {
        if (hbJobScheduler != null)
        {
            hbJobScheduler.unscheduleJob(this);
        }
        if (hbDataCollectorService != null)
        {
            hbDataCollectorService.deregisterCollector(collectorId);
        }
    }

    public String getCollectorId()
    {
        return collectorId;
    }

    public String getCollectorVersion()
    {
        return collectorVersion;
    }

    public String getCronExpression()
    {
        return cronExpression;
    }

    public void setHbDataCollectorService(HBDataCollectorService hbDataCollectorService)
    {
        this.hbDataCollectorService = hbDataCollectorService;
    }

    public HBDataCollectorService getHbDataCollectorService()
    {
        return hbDataCollectorService;
    }
}
