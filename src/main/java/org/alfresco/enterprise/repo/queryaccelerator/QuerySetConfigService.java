package org.alfresco.enterprise.repo.queryaccelerator;

import java.util.List;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.population.PopulateRqaService;

/**
 * Service that exposes the query set configurations available, both registered and being used.
 */
public interface QuerySetConfigService
{

    /**
     * Gets the latest available query sets.
     *
     * @return the query sets.
     */
    Set<QuerySetInfo> getQuerySets();

    /**
     * Gets the query sets details for the query sets with the given status.
     *
     * @return the query sets details
     */
    Set<QuerySetInfo> getQuerySets(QuerySetStatus status);

    /**
     * Gets an overview of the latest available query sets.
     *
     * @return the query sets overview list.
     */
    List<QuerySetOverview> getQuerySetsOverview();

    /**
     * Loads/refreshes the list of available query sets from the JSON configuration files.
     *
     * @return true if the registration status map has changed
     */
    boolean refreshQuerySets();

    /**
     * Refreshes the status map with the available configuration files and the DB tables.
     */
    void readConfigFiles();

    /**
     * Updates the status of the registered query sets.
     *
     * @param name    the query set name
     * @param version the query set version
     * @param status  the new status
     */
    void updateRegisteredStatus(String name, Integer version, QuerySetStatus status);

    /**
     * Updates the status of the registered query sets.
     *
     * @param name    the query set name
     * @param version the query set version
     * @param status  the new status
     * @param preInfo the pre-loaded query set info
     */
    void updateRegisteredStatus(String name, Integer version, QuerySetStatus status, QuerySetInfo preInfo);

    /**
     * Activates a query set version, which becomes the one referenced when running queries.
     *
     * @param name    the query set name
     * @param version the version to activate
     */
    void activateQuerySet(String name, Integer version);

    /**
     * Removes a query set and updates the status map.
     *
     * @param name    the query set name
     * @param version the version to drop
     */
    boolean removeQuerySet(String name, Integer version);

    /**
     * Gets the status of a query set version.
     *
     * @param name    the query set name
     * @param version the version desired
     *
     * @return the query set status or null if it is not registered
     */
    QuerySetStatus getQuerySetStatus(String name, Integer version);

    /**
     * Inspects the repository and checks if the query set tuple has a table in the DB.
     *
     * @param name    the query set name
     * @param version the version to check
     *
     * @return true if the table exists, false otherwise
     */
    boolean isTableInDatabase(String name, Integer version);

    /**
     * Gets the directory path from where the configuration JSON files are read.
     *
     * @return the config files path
     */
    String getConfigPath();

    /**
     * Sets the directory path from where the configuration JSON files are read.
     *
     * @param queryAccelerationConfigPath the config files path
     */
    void setConfigPath(String queryAccelerationConfigPath);

    /**
     * Sets the service in charge of managing the query set tables.
     *
     * @param populateRqaService the table service
     */
    void setPopulateRqaService(PopulateRqaService populateRqaService);

}
