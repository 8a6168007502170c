/* Stand-in of the host (Alfresco) type FileContentWriter: writes content to a local file as UTF-8 text. */
package org.alfresco.repo.content.filestore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.repository.ContentWriter;

/**
 * {@link ContentWriter} on a file.
 */
public class FileContentWriter implements ContentWriter
{
    private final File file;

    /**
     * @param file the file to write
     */
    public FileContentWriter(File file)
    {
        this.file = file;
    }

    @Override
    public void putContent(String content)
    {
        try
        {
            Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new AlfrescoRuntimeException("Failed to write content to " + file, e);
        }
    }
}
