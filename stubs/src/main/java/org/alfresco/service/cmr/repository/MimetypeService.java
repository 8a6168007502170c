/* Stand-in of the host (Alfresco) type org.alfresco.service.cmr.repository.MimetypeService: maps mimetypes to file extensions. */
package org.alfresco.service.cmr.repository;

public interface MimetypeService
{
    String getExtension(String mimetype);
}
