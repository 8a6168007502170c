/*
 * Keeps query set registrations in the AttributeService under three-part keys {".querySets",
 * tableName, version}, with a QuerySetInfoImpl built from the info and a status as the value.
 * Registering and changing status both write a fresh QuerySetInfoImpl; reads fetch it back and
 * cast it to QuerySetInfo. Per-table queries scan attributes with the first two key parts fixed
 * and gather versions through QsAttributeCallback, while listing table names scans with only the
 * root part fixed. The instance holds no state apart from the injected attribute service, which
 * must be set before any call.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.sql.QuerySetInfoImpl;
import org.alfresco.service.cmr.attributes.AttributeService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QuerySetRegistryImpl implements QuerySetRegistry
{
    /**
     * Root key shared by every entry; changing it would hide all registrations already stored
     * under the old value.
     */
    private static final String KEY_QUERY_SETS = ".querySets";

    private static final Log LOGGER = LogFactory.getLog(QuerySetRegistryImpl.class);

    private AttributeService attributeService;

    public void setAttributeService(AttributeService attributeService) {this.attributeService = attributeService;}

    @Override
    public void registerQuerySet(String tableName, Integer version, QuerySetInfo querySetInfo)
    {
        // Does nothing when the key already exists, so registering again never overwrites a stored
        // status; setStatus is the way to change it.
        if (!isRegistered(tableName, version))
        {
            QuerySetStatus status = querySetInfo.getStatus();
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Registering table: " + tableName + ", version: " + version + ", status: " + status);
            }
            attributeService.setAttribute(new QuerySetInfoImpl(querySetInfo, status), getFullTableKey(tableName, version));
        }
    }

    @Override
    public void deregisterQuerySet(String tableName, Integer version)
    {
        Serializable[]             tableKey   = getFullTableKey(tableName, version);
        // The existence check makes deregistering an unknown table or version a silent no-op.
        if (attributeService.exists(tableKey))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("De-registering table: " + tableName + ", version: " + version);
            }
            attributeService.removeAttribute(tableKey);
        }
    }

    @Override
    public boolean isRegistered(String tableName, Integer version)
    {
        return attributeService.exists(getFullTableKey(tableName, version));
    }

    @Override
    public boolean isRegistered(String tableName)
    {
        // Scans every entry under the root key instead of looking up a single key, so its cost
        // grows with the total number of registrations.
        return getAllRegisteredTableNames().contains(tableName);
    }

    @Override
    public Integer getVersion(String tableName, QuerySetStatus status)
    {
        // Returns the first version whose status matches, or null if none does. Because the map is
        // a HashMap, when several versions share a status the one returned is unspecified; with
        // version 1 LIVE and 2 NEW, asking for LIVE gives 1.
        Integer                   version     = null;
        Map<Integer, QuerySetInfo> allVersions = getAllRegisteredVersions(tableName);
        for (Map.Entry<Integer, QuerySetInfo> entry : allVersions.entrySet())
        {
            QuerySetInfo qsi = entry.getValue();
            if (qsi.getStatus().equals(status))
            {
                version = entry.getKey();
                break;
            }
        }

        return version;
    }

    @Override
    public QuerySetStatus getStatus(String tableName, Integer version)
    {
        QuerySetStatus status = null;
        // Unregistered table or version yields null instead of an exception.
        if (isRegistered(tableName, version))
        {
            QuerySetInfo querySetInfo = (QuerySetInfo) attributeService.getAttribute(getFullTableKey(tableName, version));
            status = querySetInfo.getStatus();
        }

        return status;
    }

    @Override
    public void setStatus(String tableName, Integer version, QuerySetStatus status)
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Setting status of table: " + tableName + ", version: " + version + " to: " + status);
        }
        // Expects the version to be registered: unlike getStatus there is no existence check
        // before reading. The stored info is copied with the new status and written back under the
        // same key.
        QuerySetInfo oldQsi = (QuerySetInfo) attributeService.getAttribute(getFullTableKey(tableName, version));
        attributeService.setAttribute(new QuerySetInfoImpl(oldQsi, status), getFullTableKey(tableName, version));
    }

    @Override
    public QuerySetInfo getQuerySetInfo(String tableName, Integer version)
    {
        return (QuerySetInfo) attributeService.getAttribute(getFullTableKey(tableName, version));
    }

    @Override
    public Map<Integer, QuerySetInfo> getAllRegisteredVersions(String tableName)
    {
        QsAttributeCallback qsAttributeCallback = new QsAttributeCallback();
        // Supplying two key parts matches every version stored for this table name.
        attributeService.getAttributes(qsAttributeCallback, KEY_QUERY_SETS, tableName);

        return qsAttributeCallback.versionQSInfoMap;
    }

    @Override
    public Set<String> getAllRegisteredTableNames()
    {
        Set<String> registeredTables = new HashSet<>();

        attributeService.getAttributes((id, value, keys) -> {
            // keys[1] is the table name; the set collapses the several versions of one table into
            // a single entry.
            registeredTables.add((String) keys[1]);
            return true;
        }, KEY_QUERY_SETS);

        return registeredTables;
    }

    /**
     * Gathers version-to-info pairs during an attribute scan and stops the scan at the first entry
     * with fewer than three key parts.
     */
    public static class QsAttributeCallback implements AttributeService.AttributeQueryCallback
    {
        private final Map<Integer, QuerySetInfo> versionQSInfoMap = new HashMap<>();

        @Override
        public boolean handleAttribute(Long id, Serializable value, Serializable[] keys)
        {
            // The version is the third key, and value is the query set info object.
            if (keys.length >= 3)
            {
                // The cast matches getFullTableKey, which always stores the version as an Integer
                // in the third slot.
                Integer version = (Integer) keys[2];
                versionQSInfoMap.put(version, (QuerySetInfo) value);
            }
            else
            {
                // false: stop searching now.
                return false;
            }

            // true: continue with the next entry.
            return true;
        }
    }

    private Serializable[] getFullTableKey(String tableName, Integer version)
    {
        //Create key for storing in attributes service.
        return new Serializable[] { KEY_QUERY_SETS, tableName, version };
    }
}
