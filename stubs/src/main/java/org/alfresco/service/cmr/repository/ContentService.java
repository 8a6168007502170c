/* Stand-in of the host (Alfresco) type ContentService: reads and writes the content of nodes. */
package org.alfresco.service.cmr.repository;

import java.io.InputStream;

import org.alfresco.service.namespace.QName;

public interface ContentService
{
    /**
     * @return a reader of the node's content property, or null when the node has none
     */
    ContentReader getReader(NodeRef nodeRef, QName propertyQName);

    /**
     * Stores the content and sets the node's content property to it.
     */
    void putContent(NodeRef nodeRef, QName propertyQName, InputStream content, String mimetype, String encoding);
}
