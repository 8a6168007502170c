/* Stand-in of the host (Alfresco) type ISO8601DateFormat: dates as the ISO 8601 text that the host stores them as, in UTC. */
package org.alfresco.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class ISO8601DateFormat
{
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    public static String format(Date date)
    {
        return FORMAT.format(date.toInstant());
    }

    /**
     * Requires milliseconds and a zone, unlike the host parser, which also accepts shorter forms.
     */
    public static Date parse(String text)
    {
        return Date.from(Instant.from(FORMAT.parse(text)));
    }
}
