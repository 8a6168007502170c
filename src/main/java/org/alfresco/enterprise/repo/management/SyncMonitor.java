package org.alfresco.enterprise.repo.management;

import java.util.Date;

/**
 * A JMX interface to the synchronization status in subscriber.
 */
public interface SyncMonitor
{

    /**
     * @return synchronization start time.
     */
    public Date getSyncStartTime();

    /**
     * @return synchronization end time.
     */
    public Date getSyncEndTime();

    /**
     * @return synchronization last error message.
     */
    public String getLastErrorMessage();

    /**
     * @return last run on server.
     */
    public String getLastRunOnServer();

    /**
     * @return current synchronization status. It can be running, idle, suspended.
     */
    public String getSynchronizationStatus();
}
