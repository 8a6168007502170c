package org.alfresco.enterprise.repo.queryaccelerator.population;

import java.util.Collection;
import java.util.function.Consumer;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;

/**
 * Handles lifecycle management of initial population of the RQA.
 *
 */
public interface PopulateRqaService
{
    /**
     * Starts initial population of a Node DB table.
     *
     * @param querySets
     *            The table to populate.
     */
    void start(Collection<QuerySetInfo> querySets);

    /**
     * Stops an ongoing initial population of provided table. Does nothing if
     * there is no such population ongoing.
     *
     * @param callback
     *            Callback to invoke at the end of provided operation. The
     *            callback is not invoked if the table is already populated
     * @return {@code true} if an initial population has been stopped,
     *         {@code false} otherwise.
     */
    boolean stop(QuerySetInfo querySet, Consumer<QuerySetInfo> callback);
}
