/* Stand-in of the host (Alfresco) type org.alfresco.repo.rawevents.TransactionAwareEventProducer: sends a body as JSON through Camel, after the commit when a transaction is active, at once otherwise. */
package org.alfresco.repo.rawevents;

import java.util.Map;

import org.alfresco.error.AlfrescoRuntimeException;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class TransactionAwareEventProducer
{
    private static final Log logger = LogFactory.getLog(TransactionAwareEventProducer.class);

    private ProducerTemplate producer;
    private ObjectMapper objectMapper;

    public void setProducerTemplate(ProducerTemplate producer)
    {
        this.producer = producer;
    }

    public void setObjectMapper(ObjectMapper objectMapper)
    {
        this.objectMapper = objectMapper;
    }

    public void send(final String endpointUri, Object body, final Map<String, Object> headers)
    {
        final String json;
        try
        {
            json = objectMapper.writeValueAsString(body);
        }
        catch (JsonProcessingException e)
        {
            throw new AlfrescoRuntimeException("Unable to marshal the event body to JSON", e);
        }

        if (TransactionSynchronizationManager.isSynchronizationActive())
        {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization()
            {
                @Override
                public void afterCommit()
                {
                    sendNow(endpointUri, json, headers);
                }
            });
        }
        else
        {
            sendNow(endpointUri, json, headers);
        }
    }

    private void sendNow(String endpointUri, String json, Map<String, Object> headers)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Sending to " + endpointUri + ": " + json);
        }
        producer.sendBodyAndHeaders(endpointUri, json, headers);
    }
}
