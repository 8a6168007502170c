/* Stand-in of the host (Alfresco) type org.alfresco.store.data.model.ErrorEntity: the error of a shared file store error response. */
package org.alfresco.store.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorEntity
{
    private String briefSummary;

    public ErrorEntity()
    {
    }

    public String getBriefSummary()
    {
        return briefSummary;
    }

    public void setBriefSummary(String briefSummary)
    {
        this.briefSummary = briefSummary;
    }
}
