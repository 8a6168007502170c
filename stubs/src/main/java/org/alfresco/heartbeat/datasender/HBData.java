/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.datasender.HBData: one collector's heartbeat data; getData() is the live map. */
package org.alfresco.heartbeat.datasender;

import java.util.Date;
import java.util.Map;

public class HBData
{
    private final String systemId;
    private final String collectorId;
    private final String collectorVersion;
    private final Date timestamp;
    private final Map<String, Object> data;

    public HBData(String systemId, String collectorId, String collectorVersion, Date timestamp, Map<String, Object> data)
    {
        this.systemId = systemId;
        this.collectorId = collectorId;
        this.collectorVersion = collectorVersion;
        this.timestamp = timestamp;
        this.data = data;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getCollectorId()
    {
        return collectorId;
    }

    public String getCollectorVersion()
    {
        return collectorVersion;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public Map<String, Object> getData()
    {
        return data;
    }

    @Override
    public String toString()
    {
        return "HBData[" + collectorId + " " + collectorVersion + " " + data + "]";
    }
}
