/* Stand-in of the host (Alfresco) type org.alfresco.heartbeat.datasender.HBData: one collector's heartbeat data; getData() is the live map. */
package org.alfresco.heartbeat.datasender;

import java.util.Date;
import java.util.Map;

public class HBData
{
    private final String collectorId;
    private final String collectorVersion;
    private final Map<String, Object> data;

    /**
     * systemId and timestamp are dropped here, unlike Alfresco's HBData, which keeps both and
     * returns them through getters.
     */
    public HBData(String systemId, String collectorId, String collectorVersion, Date timestamp, Map<String, Object> data)
    {
        this.collectorId = collectorId;
        this.collectorVersion = collectorVersion;
        this.data = data;
    }

    public String getCollectorId()
    {
        return collectorId;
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
