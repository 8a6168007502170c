/*
 * Builds the Camel route that consumes transform reply messages from a queue, turns each JSON body
 * into an object with the injected Jackson data format, hands it to a thread pool and runs the
 * injected processor on it. Spring fills the endpoint settings and collaborators, and the setters
 * let callers replace them. configure() must run after that injection, because a blank endpoint is
 * built from the prefix, the repository descriptor id and the suffix.
 */
package org.alfresco.enterprise.repo.routes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alfresco.repo.descriptor.DescriptorDAO;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.component.jackson.JacksonDataFormat;
import org.apache.camel.model.RouteDefinition;
import org.apache.camel.model.ThreadsDefinition;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @see org.apache.camel.RoutesBuilder
 *
 */
@Component
public class TransformEventsRouteBuilder extends RouteBuilder
{
    private static Log logger = LogFactory.getLog(TransformEventsRouteBuilder.class);

    /**
     * Default route id, replaceable through setRouteId; Camel expects route ids to be unique
     * within one context.
     */
    private String routeId = "queue:org.alfresco.transform.t-reply.acs -> consume";
    
    @Value("${transform.service.reply.endpoint}")
    public String endpoint;
    
    @Value("${transform.service.reply.endpoint.prefix}")
    public String queuePrefix;
    
    @Value("${transform.service.reply.endpoint.suffix}")
    public String queueSuffix;
    
    @Autowired
    @Qualifier("transformEventProcessor")
    private Processor processor;
    
    @Autowired
    @Qualifier("transformReplyDataFormat")
    private JacksonDataFormat transformReplyDataFormat;
    
    @Autowired
    @Qualifier("currentRepoDescriptorDAO")
    private DescriptorDAO descriptorService;

    /**
     * A cached pool creates threads on demand and reuses idle ones, so the number of threads
     * handling replies at once has no fixed limit.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    void setProcessor(Processor processor)
    {
        this.processor = processor;
    }

    void setTransformReplyDataFormat(JacksonDataFormat transformReplyDataFormat)
    {
        this.transformReplyDataFormat = transformReplyDataFormat;
    }

    public void setDescriptorService(DescriptorDAO descriptorService)
    {
        this.descriptorService = descriptorService;
    }

    void setExecutorService(ExecutorService executorService)
    {
        this.executorService = executorService;
    }

    void setRouteId(String routeId)
    {
        this.routeId = routeId;
    }
    
    public void setQueuePrefix(String queuePrefix)
    {
        this.queuePrefix = queuePrefix;
    }

    public void setQueueSuffix(String queueSuffix)
    {
        this.queueSuffix = queueSuffix;
    }

    @Override
    public void configure() throws Exception
    {
        if (endpoint.isBlank())
        {
        	// Only the first 13 characters of the descriptor id are used, and a shorter id is used
        	// whole; for example, prefix "p", id "abcdef0123456789" and suffix "s" give
        	// "jms:p.abcdef0123456.s?jmsMessageType=Text".
        	endpoint = queuePrefix + "." + StringUtils.substring(descriptorService.getDescriptor().getId(), 0, 13) +  "." + queueSuffix;
        	endpoint = "jms:" + endpoint + "?jmsMessageType=Text";
            logger.debug("Remote transform service endpoint is not explicitly specified, by setting 'transform.service.reply.endpoint', default endpoint will be used instead: " + endpoint);
        }
    	
        if (logger.isDebugEnabled())
        {
        	logger.debug("Configuring a Camel route for remote transform events, endpoint: " + endpoint);
        }
        
        // Unmarshalling comes before the threads step, so the pooled threads and the processor
        // receive the deserialized reply rather than raw text.
        from(endpoint)
            // identifies the route in JMX
            .routeId(this.routeId)
            .unmarshal(transformReplyDataFormat)
            .threads().executorService(executorService)
            // apply the transform event processor
            .process(processor)
            .end();
    }
}
