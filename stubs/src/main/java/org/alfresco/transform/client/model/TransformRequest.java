/* Stand-in of the host (Alfresco) type org.alfresco.transform.client.model.TransformRequest: the transform request sent as JSON to the transform service. */
package org.alfresco.transform.client.model;

import java.util.HashMap;
import java.util.Map;

public class TransformRequest
{
    private String requestId;
    private String sourceReference;
    private String sourceMediaType;
    private Long sourceSize;
    private String sourceExtension;
    private String targetMediaType;
    private String targetExtension;
    private String clientData;
    private int schema;
    private Map<String, String> transformRequestOptions = new HashMap<>();

    public TransformRequest()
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

    public String getSourceReference()
    {
        return sourceReference;
    }

    public void setSourceReference(String sourceReference)
    {
        this.sourceReference = sourceReference;
    }

    public String getSourceMediaType()
    {
        return sourceMediaType;
    }

    public void setSourceMediaType(String sourceMediaType)
    {
        this.sourceMediaType = sourceMediaType;
    }

    public Long getSourceSize()
    {
        return sourceSize;
    }

    public void setSourceSize(Long sourceSize)
    {
        this.sourceSize = sourceSize;
    }

    public String getSourceExtension()
    {
        return sourceExtension;
    }

    public void setSourceExtension(String sourceExtension)
    {
        this.sourceExtension = sourceExtension;
    }

    public String getTargetMediaType()
    {
        return targetMediaType;
    }

    public void setTargetMediaType(String targetMediaType)
    {
        this.targetMediaType = targetMediaType;
    }

    public String getTargetExtension()
    {
        return targetExtension;
    }

    public void setTargetExtension(String targetExtension)
    {
        this.targetExtension = targetExtension;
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

    public Map<String, String> getTransformRequestOptions()
    {
        return transformRequestOptions;
    }

    public void setTransformRequestOptions(Map<String, String> transformRequestOptions)
    {
        this.transformRequestOptions = transformRequestOptions;
    }

    @Override
    public String toString()
    {
        return "TransformRequest[requestId=" + requestId
                + ", sourceReference=" + sourceReference
                + ", sourceMediaType=" + sourceMediaType
                + ", sourceSize=" + sourceSize
                + ", sourceExtension=" + sourceExtension
                + ", targetMediaType=" + targetMediaType
                + ", targetExtension=" + targetExtension
                + ", clientData=" + clientData
                + ", schema=" + schema
                + ", transformRequestOptions=" + transformRequestOptions + "]";
    }
}
