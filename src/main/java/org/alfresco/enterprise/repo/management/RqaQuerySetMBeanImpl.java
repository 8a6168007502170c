/*
 * Turns JMX queryset requests into calls on an injected QuerySetConfigService and returns message
 * keys meant for localisation, rather than throwing, for the failures it catches. Version strings
 * arrive as text and are parsed to integers before use. Known exceptions map to fixed keys and are
 * logged at info or debug level. getQuerySets turns each queryset overview into CompositeData
 * through BeanMap.
 */
package org.alfresco.enterprise.repo.management;

import java.util.List;

import javax.management.openmbean.CompositeData;

import org.alfresco.enterprise.repo.queryaccelerator.InvalidQuerySetConfigFileException;
import org.alfresco.enterprise.repo.queryaccelerator.QueryAcceleratorDisabledException;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetConfigService;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetOverview;
import org.alfresco.enterprise.repo.queryaccelerator.QuerySetSQLException;
import org.alfresco.enterprise.util.BeanMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The JMX management interface.
 */
public class RqaQuerySetMBeanImpl implements RqaQuerySetMBean
{
    private static final Log LOGGER = LogFactory.getLog(RqaQuerySetMBeanImpl.class);

    private QuerySetConfigService querySetConfigService;

    public void setQuerySetConfigService(QuerySetConfigService querySetConfigService)
    {
        this.querySetConfigService = querySetConfigService;
    }

    @Override
    public String refreshQuerySets()
    {
        try
        {
            // A false result means the service found nothing new and gives the not-found key; true
            // gives the updates-found key.
            if (!querySetConfigService.refreshQuerySets())
            {
                return "rqa-refresh.updates-not-found";
            }
            return "rqa-refresh.updates-found";
        }
        catch (QueryAcceleratorDisabledException e)
        {
            LOGGER.info(e.getMessage());
            return "rqa-refresh.disabled";
        }
        catch (InvalidQuerySetConfigFileException e)
        {
            // Returns the exception's localized message itself instead of a fixed key, and does
            // not log it.
            return e.getLocalizedMessage();
        }
        catch (Exception e)
        {
            // Any other failure returns the raw exception message, which can be null for
            // exceptions built without one.
            LOGGER.info(e.getMessage());
            return e.getMessage();
        }
    }

    @Override
    public String getQuerySetStatus(String name, String version)
    {
        try
        {
            // Integer.parseInt rejects null, empty or non-numeric text such as "1a" with
            // NumberFormatException, caught below; "2" becomes 2.
            Integer versionNumber = Integer.parseInt(version);
            // Only NumberFormatException is caught here, so exceptions from the service reach the
            // JMX caller.
            return querySetConfigService.getQuerySetStatus(name, versionNumber).toString();
        }
        catch (NumberFormatException e)
        {
            LOGGER.debug(e.getMessage());
            return "queryset.version-error";
        }
    }

    @Override
    public String removeQuerySet(String name, String version)
    {
        try
        {
            Integer versionNumber = Integer.parseInt(version);
            // False means no queryset with that name and version was found to remove.
            if (!querySetConfigService.removeQuerySet(name, versionNumber))
            {
                return "queryset-remove.queryset-not-found";
            }
            return "queryset-remove.removed";
        }
        catch (NumberFormatException e)
        {
            LOGGER.debug(e.getMessage());
            return "queryset.version-error";
        }
        catch (QueryAcceleratorDisabledException e)
        {
            LOGGER.info(e.getMessage());
            return "queryset-remove.disabled";
        }
        catch (QuerySetSQLException e)
        {
            LOGGER.info(e.getMessage());
            return "queryset-remove.error";
        }
    }

    @Override
    public CompositeData[] getQuerySets()
    {
        try
        {
            List<QuerySetOverview> querySets = querySetConfigService.getQuerySetsOverview();
            // The array is sized from the list, so each overview fills one slot in list order; an
            // empty list gives an empty array.
            CompositeData[] data = new CompositeData[querySets.size()];
            int i = 0;
            for (QuerySetOverview querySetOverview : querySets)
            {
                data[i++] = new BeanMap(querySetOverview).toCompositeData();
            }
            return data;
        }
        catch (Exception e)
        {
            // Any failure, including during conversion, is logged and yields an empty array, not a
            // partly filled one.
            LOGGER.info(e.getMessage());
            return new CompositeData[]{};
        }
    }
}
