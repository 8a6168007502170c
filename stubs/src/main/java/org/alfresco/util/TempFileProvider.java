/* Stand-in of the host (Alfresco) type TempFileProvider: creates temporary files under java.io.tmpdir/Alfresco. */
package org.alfresco.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Temporary file creation.
 */
public final class TempFileProvider
{
    private TempFileProvider()
    {
    }

    /**
     * Creates a temporary file in the Alfresco temp folder, deleted when the VM exits.
     *
     * @param prefix the file name prefix
     * @param suffix the file name suffix
     * @return the new empty file
     */
    public static File createTempFile(String prefix, String suffix)
    {
        File dir = new File(System.getProperty("java.io.tmpdir"), "Alfresco");
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
        {
            throw new UncheckedIOException(new IOException("Cannot create temp folder " + dir));
        }
        try
        {
            String safePrefix = prefix == null ? "tmp" : (prefix + "___").substring(0, Math.max(3, prefix.length()));
            File file = File.createTempFile(safePrefix, suffix, dir);
            file.deleteOnExit();
            return file;
        }
        catch (IOException e)
        {
            // The host throws AlfrescoRuntimeException here, whereas this stub throws
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
