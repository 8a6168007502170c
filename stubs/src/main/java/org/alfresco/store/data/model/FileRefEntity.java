/* Stand-in of the host (Alfresco) type org.alfresco.store.data.model.FileRefEntity: the file reference in a shared file store upload response. */
package org.alfresco.store.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRefEntity
{
    private String fileRef;

    public FileRefEntity()
    {
    }

    public String getFileRef()
    {
        return fileRef;
    }

    public void setFileRef(String fileRef)
    {
        this.fileRef = fileRef;
    }
}
