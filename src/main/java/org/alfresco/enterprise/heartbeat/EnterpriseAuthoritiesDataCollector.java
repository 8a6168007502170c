package org.alfresco.enterprise.heartbeat;

import java.util.List;
import java.util.Map;

import org.alfresco.enterprise.repo.authorization.AuthorizationService;
import org.alfresco.heartbeat.HBBaseDataCollector;
import org.alfresco.heartbeat.datasender.HBData;
import org.alfresco.heartbeat.jobs.HeartBeatJobScheduler;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * The enterprise authorities data collector provides complete authorities data
 * by using its wrapped general {@link HBBaseDataCollector}.
 *
 */
public class EnterpriseAuthoritiesDataCollector extends HBBaseDataCollector implements InitializingBean
{
    private static final Log logger = LogFactory.getLog(EnterpriseAuthoritiesDataCollector.class);

    private AuthorizationService authorizationService;
    private HBBaseDataCollector authorityDataCollector;

    public EnterpriseAuthoritiesDataCollector(String collectorId, String collectorVersion, String cronExpression,
            HeartBeatJobScheduler hbJobScheduler)
    {
        super(collectorId, collectorVersion, cronExpression, hbJobScheduler);
    }

    public void setAuthorityDataCollector(HBBaseDataCollector authorityDataCollector)
    {
        this.authorityDataCollector = authorityDataCollector;
    }

    public void setAuthorizationService(AuthorizationService authorizationService)
    {
        this.authorizationService = authorizationService;
    }

    /**
     * Disables the wrapped data collector when this one is registered.
     */
    public void register()
    {
        // The wrapped collector is deregistered first so only this collector reports. collectData
        // still calls the wrapped collector directly.
        authorityDataCollector.deregister();
        super.register();
    }

    public void afterPropertiesSet() throws Exception
    {
        PropertyCheck.mandatory(this, "authorizationService", authorizationService);
        PropertyCheck.mandatory(this, "authorityDataCollector", authorityDataCollector);
    }

    @Override
    public List<HBData> collectData()
    {
        // Get the general data first.
        List<HBData> collectedData = authorityDataCollector.collectData();
        // The wrapped collector's entry is found by this collector's own id, so both must be
        // configured with the same collector id.
        HBData authoritiesData = grabDataByCollectorId(getCollectorId(), collectedData);

        // Add the additional authorities data provided by the enterprise collector.
        if (authoritiesData == null)
        {
            // Without a matching entry, the wrapped data is returned unchanged and has no
            // authorization counts.
            logger.warn("Unable to append additional data. No authorities data provided by the wrapped collector.");
            return collectedData;
        }

        logger.debug("Appending authorization data to repository usage (authorities) data...");

        // The counts are put into the map returned by getData, and the same list is returned.
        Map<String, Object> authorizationUsageValues = authoritiesData.getData();
        authorizationUsageValues.put("numAuthUsers", new Long(authorizationService.getAuthorizedUsersCount()));
        authorizationUsageValues.put("numDeauthUsers", new Long(authorizationService.getDeauthorizedUsersCount()));

        return collectedData;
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
        // The first entry with a matching id wins, and entries with a null id are skipped.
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

}
