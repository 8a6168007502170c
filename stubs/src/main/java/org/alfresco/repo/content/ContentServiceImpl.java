/* Stand-in of the host (Alfresco) content service: content in files under a root folder (the host's content store), the node's content property pointing at them. */
package org.alfresco.repo.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;

public class ContentServiceImpl implements ContentService
{
    private static final String STORE_PROTOCOL = "store://";

    private NodeService nodeService;
    private Path rootLocation;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    /**
     * @param rootLocation the folder that holds the content files
     */
    public void setRootLocation(String rootLocation)
    {
        this.rootLocation = Paths.get(rootLocation);
    }

    @Override
    public ContentReader getReader(NodeRef nodeRef, QName propertyQName)
    {
        ContentData contentData = (ContentData) nodeService.getProperty(nodeRef, propertyQName);
        if (contentData == null || contentData.getContentUrl() == null)
        {
            return null;
        }
        Path file = rootLocation.resolve(contentData.getContentUrl().substring(STORE_PROTOCOL.length()));
        return new ContentReader()
        {
            @Override
            public boolean exists()
            {
                return Files.exists(file);
            }

            @Override
            public InputStream getContentInputStream()
            {
                try
                {
                    return Files.newInputStream(file);
                }
                catch (IOException e)
                {
                    throw new AlfrescoRuntimeException("Cannot read content " + contentData.getContentUrl(), e);
                }
            }
        };
    }

    @Override
    public void putContent(NodeRef nodeRef, QName propertyQName, InputStream content, String mimetype, String encoding)
    {
        // Each file lies flat in the root folder under a random UUID name ending in .bin, whereas
        // Alfresco's file content store puts new content into date-based subfolders under its
        // root.
        String relative = UUID.randomUUID() + ".bin";
        try
        {
            Files.createDirectories(rootLocation);
            long size = Files.copy(content, rootLocation.resolve(relative));
            nodeService.setProperty(nodeRef, propertyQName, new ContentData(STORE_PROTOCOL + relative, mimetype, size, encoding));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
