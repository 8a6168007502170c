package org.alfresco.enterprise.heartbeat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.cluster.core.ClusterService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetStatus;
import org.alfresco.enterprise.repo.queryaccelerator.dao.TableStatsHelper;
import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * The enterprise configuration data collector is capable of providing the enterprise version of the configuration
 * heartbeat data.</br>
 * Note that if it is configured to be enabled, it will disable the data collector it uses to collect the general part
 * of the configuration.
 * 
 */
public class EnterpriseConfigurationDataCollector extends HBBaseDataCollector implements ApplicationContextAware, InitializingBean
{
    private static final Log logger = LogFactory.getLog(EnterpriseConfigurationDataCollector.class);

    private ApplicationContext applicationContext;
    /**
     * Held as Object and called by reflection, so no type for it is needed here. It stays null
     * while no bean of that name is registered.
     */
    private Object deviceSyncUsageComponent;

    private ClusterService clusterService;

    private boolean hybridWorkflowEnabled;

    private boolean queryAcceleratorEnabled;
    private QuerySetConfigService querySetConfigService;
    private TableStatsHelper tableStatsHelper;

    private HBBaseDataCollector configurationDataCollector;

    public EnterpriseConfigurationDataCollector(String collectorId, String collectorVersion, String cronExpression,
            HeartBeatJobScheduler hbJobScheduler)
    {
        super(collectorId, collectorVersion, cronExpression, hbJobScheduler);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.applicationContext = applicationContext;
    }

    @Override
    public void register()
    {
        // The wrapped collector is deregistered so only this collector reports. collectData still
        // calls it directly.
        configurationDataCollector.deregister();
        super.register();
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // hybridWorkflowEnabled and queryAcceleratorEnabled are not checked; they default to false
        // when never set.
        PropertyCheck.mandatory(this, "configurationDataCollector", configurationDataCollector);
        PropertyCheck.mandatory(this, "clusterService", clusterService);
        PropertyCheck.mandatory(this, "querySetConfigService", querySetConfigService);
        PropertyCheck.mandatory(this, "tableStatsHelper", tableStatsHelper);
    }

    public void setHybridWorkflowEnabled(boolean hybridWorkflowEnabled)
    {
        this.hybridWorkflowEnabled = hybridWorkflowEnabled;
    }

    public void setConfigurationDataCollector(HBBaseDataCollector configurationDataCollector)
    {
        this.configurationDataCollector = configurationDataCollector;
    }

    public void setClusterService(ClusterService clusterService)
    {
        this.clusterService = clusterService;
    }

    /**
     * Sets the DeviceSyncUsageComponent instance in a lazy fashion, looking it up in the Spring context only if it
     * has been registered there.
     */
    private void setDeviceSyncUsageComponent()
    {
        // The bean is looked up again on every collection. The field is only ever assigned, never
        // cleared, once the bean has been found.
        if (applicationContext.containsBean("deviceSyncUsageComponent"))
        {
            this.deviceSyncUsageComponent = applicationContext.getBean("deviceSyncUsageComponent");
        }
    }

    public void setQueryAcceleratorEnabled(boolean queryAcceleratorEnabled)
    {
        this.queryAcceleratorEnabled = queryAcceleratorEnabled;
    }

    public void setQuerySetConfigService(QuerySetConfigService querySetConfigService)
    {
        this.querySetConfigService = querySetConfigService;
    }

    public void setTableStatsHelper(TableStatsHelper tableStatsHelper)
    {
        this.tableStatsHelper = tableStatsHelper;
    }

    @Override
    public List<HBData> collectData()
    {
        // Get the general data first.
        List<HBData> collectedData = configurationDataCollector.collectData();
        // The wrapped collector's entry is found by this collector's own id, so both must share
        // the same collector id.
        HBData configurationData = grabDataByCollectorId(getCollectorId(), collectedData);

        // Add the additional enterprise configuration data.
        if (configurationData == null)
        {
            logger.warn("Unable to append additional data. No configuration data provided by the wrapped collector.");
            return collectedData;
        }

        logger.debug("Appending enterprise configuration data to repository configuration data...");

        Map<String, Object> configurationValues = configurationData.getData();
        configurationValues.put("clusteringEnabled", clusterService.isClusteringEnabled());
        configurationValues.put("hybridWorkflowEnabled", hybridWorkflowEnabled);

        // Add desktopSyncEnabled data if it has been enabled.
        setDeviceSyncUsageComponent();
        if (deviceSyncUsageComponent != null)
        {
            // Reported as true only when at least one subscriber is counted. A failed reflective
            // call counts as 0 and so reports false.
            configurationValues.put("desktopSyncEnabled", getNumOfDeviceSyncSubscribers() > 0);
        }

        // Add query accelerator configuration and live query sets.
        addQueryAcceleratorData(configurationValues);

        return collectedData;
    }

    /**
     * This method collects and returns the number of device sync subscribers.
     * It is invoking the countSubscribers method of the deviceSyncUsageComponent instance during recording Heartbeat data.
     * 
     * @return The number of device sync subscribers.
     */
    private Long getNumOfDeviceSyncSubscribers()
    {
        Long result = Long.valueOf(0);

        try
        {
            // Needs a public no-argument countSubscribers returning Long. A missing method, a
            // failed call or a wrong return type is caught and leaves the result at 0.
            Method method = deviceSyncUsageComponent.getClass().getMethod("countSubscribers");
            result = (Long) method.invoke(deviceSyncUsageComponent);
        }
        catch (Exception ex)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Couldn't get the number of device sync subscribers.", ex);
            }
        }

        return result;
    }

    /**
     * Searches the provided data for the given collectorId
     *
     * @param collectorId
     *            - The ID of the collector to look for
     * @param collectedData
     *            - The collected data to search for given collector
     * @return - The data collected by specified collector, <code>null</code> otherwise
     */
    private HBData grabDataByCollectorId(String collectorId, List<HBData> collectedData)
    {
        for (HBData data : collectedData)
        {
            if (data.getCollectorId() != null && data.getCollectorId().equals(collectorId))
            {
                // We found the data, grab it!
                return data;
            }
        }

        return null;
    }

    /**
     * Add data to Heartbeat report
     * 
     * @param configurationValues
     *            - A map of values that we will add to in the form of key / value
     */
    private void addQueryAcceleratorData(Map<String, Object> configurationValues)
    {
        // The enabled flag is always reported. The count and per-set details are added only when
        // the accelerator is enabled.
        configurationValues.put("queryAcceleratorEnabled", queryAcceleratorEnabled);
        if(queryAcceleratorEnabled)
        {
            List<Map<String, Object> > sets = new ArrayList<>();
            // Only query sets with LIVE status are counted and described.
            Set<QuerySetInfo> querySets = this.querySetConfigService.getQuerySets(QuerySetStatus.LIVE);
            configurationValues.put("queryAcceleratorCount", querySets.size());
            for(QuerySetInfo querySet : querySets)
            {
                // Every live set gets an entry even if all its fields are left out. Example: two
                // live sets give two entries, matching queryAcceleratorCount of 2.
                Map<String, Object> querySetData = new HashMap<>(3);
                sets.add(querySetData);
                Set<QName> aspects = querySet.getAspects();
                if (!aspects.isEmpty())
                {
                    querySetData.put("aspects", aspects.size());
                }
                Set<QName> properties = querySet.getProperties();
                if(!properties.isEmpty())
                {
                    querySetData.put("properties", properties.size());
                }
                String tableName = querySet.getTableName();
                long rows = tableStatsHelper.getApproximateTableRecordThroughTableName(tableName);
                // A negative row estimate is left out of the entry.
                if(rows > -1)
                {
                    querySetData.put("approxRows", rows);
                }
            }
            // With no live sets, the count 0 is still reported but the list is omitted.
            if(!sets.isEmpty())
            {
                configurationValues.put("queryAcceleratorSets", sets);
            }
        }
    }
}
