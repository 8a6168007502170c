/* Stand-in of the host (Alfresco) type ContentReader: reads one piece of stored content. */
package org.alfresco.service.cmr.repository;

import java.io.InputStream;

public interface ContentReader
{
    boolean exists();

    InputStream getContentInputStream();
}
