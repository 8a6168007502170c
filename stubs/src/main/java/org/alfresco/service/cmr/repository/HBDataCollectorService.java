/* Stand-in of the host (Alfresco) type org.alfresco.service.cmr.repository.HBDataCollectorService: an in-memory registry of heartbeat collectors; collected data is logged, nothing is sent over the network. */
package org.alfresco.service.cmr.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HBDataCollectorService
{
    private static final Log logger = LogFactory.getLog(HBDataCollectorService.class);

    private final Map<String, HBBaseDataCollector> collectors = new ConcurrentHashMap<>();

    /**
     * Only stores the collector under its id; the host's service also schedules its collection
     * job.
     */
    public boolean registerCollector(HBBaseDataCollector collector)
    {
        if (collectors.putIfAbsent(collector.getCollectorId(), collector) != null)
        {
            logger.warn("Heartbeat collector already registered: " + collector.getCollectorId());
            return false;
        }
        logger.debug("Registered heartbeat collector " + collector.getCollectorId());
        return true;
    }

    public void deregisterCollector(String collectorId)
    {
        if (collectors.remove(collectorId) != null)
        {
            logger.debug("Deregistered heartbeat collector " + collectorId);
        }
    }

    public Collection<HBBaseDataCollector> getCollectors()
    {
        return new ArrayList<>(collectors.values());
    }

    public List<HBData> collectAndSendData(HBBaseDataCollector collector)
    {
        List<HBData> data = collector.collectData();
        logger.info("Heartbeat data of " + collector.getCollectorId() + ": " + data);
        return data;
    }
}
