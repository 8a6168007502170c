package org.alfresco.enterprise.repo.queryaccelerator;

import java.util.Map;
import java.util.Set;

public interface QuerySetRegistry
{
    /**
     * Register a table of a Query Set
     *
     * @param tableName    the name of the query set table to be registered.
     * @param version      the version of the Query Set table.
     * @param querySetInfo info about the Query Set.
     */
    public void registerQuerySet(String tableName, Integer version, QuerySetInfo querySetInfo);

    /**
     * De-register a table of a Query Set
     * 
     * @param tableName the name of the query set table to be de-registered.
     * @param version   the version of the Query Set table.
     */
    public void deregisterQuerySet(String tableName, Integer version);

    /**
     * Check if the table is already registered.
     *
     * @param tableName the name of the query set table.
     * @param version   the version of the Query Set table.
     * @return true if the table is already registered, false otherwise.
     */
    public boolean isRegistered(String tableName, Integer version);

    /**
     * True if any version of the table is registered.
     */
    public boolean isRegistered(String tableName);

    /**
     * Returns a version in the given status, or null if no version has it.
     */
    public Integer getVersion(String tableName, QuerySetStatus status);

    /**
     * Null when the version is not registered.
     */
    public QuerySetStatus getStatus(String tableName, Integer version);

    public void setStatus(String tableName, Integer version, QuerySetStatus status);

    public QuerySetInfo getQuerySetInfo(String tableName, Integer version);

    /**
     * Keyed by version. Empty when no version is registered.
     */
    public Map<Integer, QuerySetInfo> getAllRegisteredVersions(String tableName);

    public Set<String> getAllRegisteredTableNames();
}
