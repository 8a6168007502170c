/* Stand-in of the host (Alfresco) type org.alfresco.repo.rendition2.TransformDefinition: a rendition definition of a transform requested by a client, with its client data, reply queue and request id. */
package org.alfresco.repo.rendition2;

import java.util.Map;

public class TransformDefinition extends RenditionDefinition2Impl
{
    private final String clientData;
    private final String replyQueue;
    private final String requestId;

    public TransformDefinition(String transformName, String targetMimetype, Map<String, String> transformOptions,
            String clientData, String replyQueue, String requestId)
    {
        super(transformName, targetMimetype, transformOptions);
        this.clientData = clientData;
        this.replyQueue = replyQueue;
        this.requestId = requestId;
    }

    public String getClientData()
    {
        return clientData;
    }

    public String getReplyQueue()
    {
        return replyQueue;
    }

    public String getRequestId()
    {
        return requestId;
    }
}
