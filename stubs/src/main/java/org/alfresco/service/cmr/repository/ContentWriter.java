/* Stand-in of the host (Alfresco) type ContentWriter: writes content somewhere. */
package org.alfresco.service.cmr.repository;

/**
 * Writes content.
 */
public interface ContentWriter
{
    /**
     * Writes the text as the whole content.
     *
     * @param content the text
     */
    void putContent(String content);
}
