/* Stand-in of the host (Alfresco) type org.alfresco.store.data.model.ErrorResponse: the JSON body of a shared file store error response. */
package org.alfresco.store.data.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse
{
    private ErrorEntity error;

    public ErrorResponse()
    {
    }

    public ErrorEntity getError()
    {
        return error;
    }

    public void setError(ErrorEntity error)
    {
        this.error = error;
    }
}
