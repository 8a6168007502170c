/* Stand-in of the host (Alfresco) type org.alfresco.transform.client.model.TransformReply: the transform reply read as JSON by the reply route. */
package org.alfresco.transform.client.model;

/**
 * Holds the fields of a transform reply, filled through the no-argument constructor and setters;
 * the source reference and error details have setters but no getters, so they can be read back
 * only through toString.
 */
public class TransformReply
{
    private String requestId;
    private String sourceReference;
    private String targetReference;
    private int status;
    private String errorDetails;
    private String clientData;
    private int schema;

    public TransformReply()
    {
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    public void setSourceReference(String sourceReference)
    {
        this.sourceReference = sourceReference;
    }

    public String getTargetReference()
    {
        return targetReference;
    }

    public void setTargetReference(String targetReference)
    {
        this.targetReference = targetReference;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setErrorDetails(String errorDetails)
    {
        this.errorDetails = errorDetails;
    }

    public String getClientData()
    {
        return clientData;
    }

    public void setClientData(String clientData)
    {
        this.clientData = clientData;
    }

    public int getSchema()
    {
        return schema;
    }

    public void setSchema(int schema)
    {
        this.schema = schema;
    }

    @Override
    public String toString()
    {
        return "TransformReply[requestId=" + requestId
                + ", sourceReference=" + sourceReference
                + ", targetReference=" + targetReference
                + ", status=" + status
                + ", errorDetails=" + errorDetails
                + ", clientData=" + clientData
                + ", schema=" + schema + "]";
    }
}
