/* Stand-in of the host (Alfresco) type org.alfresco.store.data.model.FileRefResponse: the JSON body of a shared file store upload response. */
package org.alfresco.store.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRefResponse
{
    private FileRefEntity entry;

    public FileRefResponse()
    {
    }

    public FileRefEntity getEntry()
    {
        return entry;
    }

    public void setEntry(FileRefEntity entry)
    {
        this.entry = entry;
    }
}
