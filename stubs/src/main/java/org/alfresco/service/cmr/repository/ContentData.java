/* Stand-in of the host (Alfresco) type ContentData: where a node's content is stored, its mimetype, size and encoding. */
package org.alfresco.service.cmr.repository;

import java.io.Serializable;

/**
 * Lacks the host's locale and its equals and hashCode, so two equal values compare only by
 * identity.
 */
public class ContentData implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String contentUrl;
    private final String mimetype;
    private final long size;
    private final String encoding;

    public ContentData(String contentUrl, String mimetype, long size, String encoding)
    {
        this.contentUrl = contentUrl;
        this.mimetype = mimetype;
        this.size = size;
        this.encoding = encoding;
    }

    public String getContentUrl()
    {
        return contentUrl;
    }

    public String getMimetype()
    {
        return mimetype;
    }

    public long getSize()
    {
        return size;
    }

    public String getEncoding()
    {
        return encoding;
    }

    @Override
    public String toString()
    {
        return "contentUrl=" + contentUrl + "|mimetype=" + mimetype + "|size=" + size + "|encoding=" + encoding;
    }
}
