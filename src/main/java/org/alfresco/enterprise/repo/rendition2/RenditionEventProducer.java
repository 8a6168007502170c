package org.alfresco.enterprise.repo.rendition2;

import com.hazelcast.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.alfresco.enterprise.license.ValidLicenseEvent;
import org.alfresco.enterprise.repo.rendition2.model.ClientData;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.content.metadata.AsynchronousExtractor;
import org.alfresco.repo.content.transform.TransformerDebug;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.rawevents.TransactionAwareEventProducer;
import org.alfresco.repo.rendition2.RenditionDefinition2;
import org.alfresco.repo.rendition2.TransformDefinition;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.transform.client.model.TransformRequest;
import org.alfresco.transform.messages.TransformRequestValidator;
import org.alfresco.util.ParameterCheck;
import org.alfresco.util.PropertyCheck;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.Errors;

/**
 * Collects together all methods for putting rendition requests on a JMS queue.
 */
public class RenditionEventProducer implements InitializingBean, ApplicationListener<ApplicationEvent>
{
    private static Log logger = LogFactory.getLog(RenditionEventProducer.class);

    /**
     * Every request sent by this class carries this schema value.
     */
    private static final int TRANSFORM_REQUEST_SCHEMA = 1;

    private TransformRequestValidator validator = new TransformRequestValidator();
    private NodeService nodeService;
    private MimetypeService mimetypeService;
    private TransactionAwareEventProducer eventProducer;
    private TransformerDebug transformerDebug;
    private DescriptorDAO descriptorService;
    private String endpoint;
    private String replyTo;
    private String queuePrefix;
    private String queueSuffix;
    private String acsVersion;

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }

    public void setMimetypeService(MimetypeService mimetypeService)
    {
        this.mimetypeService = mimetypeService;
    }

    public void setEventProducer(TransactionAwareEventProducer eventProducer)
    {
        this.eventProducer = eventProducer;
    }

    public void setTransformerDebug(TransformerDebug transformerDebug)
    {
        this.transformerDebug = transformerDebug;
    }

    public void setDescriptorService(DescriptorDAO descriptorService)
    {
        this.descriptorService = descriptorService;
    }

    public void setEndpoint(String endpoint)
    {
        this.endpoint = endpoint;
    }

    public void setReplyTo(String replyTo)
    {
        // A leading "jms:" is stripped, so "jms:replies" becomes "replies". A null argument throws
        // NullPointerException.
        this.replyTo = replyTo.startsWith("jms:") ? replyTo.substring("jms:".length()) : replyTo;
    }

    public void setQueuePrefix(String queuePrefix)
    {
        this.queuePrefix = queuePrefix;
    }

    public void setQueueSuffix(String queueSuffix)
    {
        this.queueSuffix = queueSuffix;
    }

    public void setAcsVersion(String acsVersion)
    {
        this.acsVersion = acsVersion;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // replyTo, queuePrefix, queueSuffix and acsVersion are not checked here. replyTo must
        // still be non-null, because onApplicationEvent calls isBlank on it.
        PropertyCheck.mandatory(this, "nodeService", nodeService);
        PropertyCheck.mandatory(this, "mimetypeService", mimetypeService);
        PropertyCheck.mandatory(this, "eventProducer", eventProducer);
        PropertyCheck.mandatory(this, "transformerDebug", transformerDebug);
        PropertyCheck.mandatory(this, "endpoint", endpoint);
        PropertyCheck.mandatory(this, "descriptorService", descriptorService);
    }

    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent)
    {
        // Only a valid licence event with a blank reply queue builds one, as prefix.<first 13
        // chars of the descriptor id>.suffix. For example, prefix "acs", id "abcdef12-3456-7890"
        // and suffix "reply" give "acs.abcdef12-3456.reply". The value goes through setReplyTo, so
        // a "jms:" prefix is stripped as well.
        if ((applicationEvent instanceof ValidLicenseEvent) && replyTo.isBlank())
        {
            setReplyTo(queuePrefix+'.'+StringUtils.substring(descriptorService.getDescriptor().getId(),0,13)+
                    '.'+queueSuffix);
        }
    }

    /**
     * Produces a rendition request for the given source node and content hashCode.
     * The hashCode is included in the client data, which will be needed to make the reply.
     *
     * @param sourceReference an optional reference back to the source of the rendition, for example the renditionRequest nodeRef. Can be null.
     * @param sourceNodeRef   source node of the rendition.
     * @param renditionDefinition rendition definition
     * @param sourceContentHashCode the hashCode of the content to be transformed.
     */
    @Deprecated // use produceRenditionEvent(sourceReference, directAccessUrl, sourceNodeRef, renditionDefinition, ...)
    public void produceRenditionEvent(String sourceReference, NodeRef sourceNodeRef,
                                      RenditionDefinition2 renditionDefinition,
                                      int sourceContentHashCode)
    {
        // No direct access URL is passed, so the request gets no directAccessUrl option.
        produceRenditionEvent(sourceReference, null, sourceNodeRef, renditionDefinition, sourceContentHashCode);
    }

    /**
     * Produces a rendition request for the given source node and content hashCode.
     * The hashCode is included in the client data, which will be needed to make the reply.
     *
     * @param sourceReference an optional reference back to the source of the rendition, for example the renditionRequest nodeRef. Can be null.
     * @param directAccessUrl an optional read only URL suitable for use by the transformer to directly access the source content.
     * @param sourceNodeRef   source node of the rendition.
     * @param renditionDefinition rendition definition
     * @param sourceContentHashCode the hashCode of the content to be transformed.
     */
    public void produceRenditionEvent(String sourceReference,
                                      String directAccessUrl,
                                      NodeRef sourceNodeRef,
                                      RenditionDefinition2 renditionDefinition,
                                      int sourceContentHashCode)
    {

        TransformRequest transformRequest = createTransformRequest(sourceReference, directAccessUrl,
                sourceNodeRef, renditionDefinition, sourceContentHashCode);
        sendTransformRequest(transformRequest, renditionDefinition);
    }

    /**
     * Sends a {@link TransformRequest} using the {@link TransactionAwareEventProducer}. The header
     * containing the replyTo queue is set.
     * @param transformRequest is sent.
     * @param renditionDefinition transformation details such as the replyTo queue and client data.
     */
    private void sendTransformRequest(TransformRequest transformRequest, RenditionDefinition2 renditionDefinition)
    {
        // Validation runs before anything is queued. An invalid request throws
        // IllegalArgumentException and nothing is sent.
        validateTransformRequest(transformRequest);

        // Put TransformRequest on the JMS queue.
        Map<String, Object> headers = new HashMap<>();
        // A TransformDefinition's own reply queue wins. A null value falls back to replyTo, but an
        // empty string does not.
        String replyQueue = renditionDefinition instanceof TransformDefinition
                ? ((TransformDefinition) renditionDefinition).getReplyQueue()
                : replyTo;
        if (replyQueue == null)
        {
            replyQueue = replyTo;
        }

        headers.put("JMSReplyTo", ActiveMQDestination.createDestination(replyQueue, ActiveMQDestination.QUEUE_TYPE));
        // The option is appended with "&", so endpoint must already contain a query part.
        eventProducer.send(endpoint+"&preserveMessageQos=true", transformRequest, headers);
    }

    /**
     * Creates a {@link TransformRequest}.
     * @param sourceReference an optional reference back to the source of the rendition, for example the renditionRequest nodeRef. Can be null.
     * @param directAccessUrl an optional read only URL suitable for use by the transformer to directly access the source content.
     * @param sourceNodeRef source node of the rendition.
     * @param renditionDefinition target details..
     * @param sourceContentHashCode the hashCode of the content to be transformed.
     * @return the transform request
     */
    private TransformRequest createTransformRequest(String sourceReference,
                                                    String directAccessUrl,
                                                    NodeRef sourceNodeRef,
                                                    RenditionDefinition2 renditionDefinition,
                                                    int sourceContentHashCode)
    {
        // Both arguments are checked before any service call uses them.
        ParameterCheck.mandatory("sourceNodeRef", sourceNodeRef );
        ParameterCheck.mandatory("renditionDefinition", renditionDefinition);
        ContentData contentData = getContentData(sourceNodeRef);
        String sourceMimetype = contentData.getMimetype();
        String targetMimetype = renditionDefinition.getTargetMimetype();
        long sourceSize = contentData.getSize();
        String user = AuthenticationUtil.getRunAsUser();
        String renditionName = renditionDefinition.getRenditionName();

        String sourceExtension = mimetypeService.getExtension(sourceMimetype);
        String targetExtension = mimetypeService.getExtension(targetMimetype);
        targetExtension = AsynchronousExtractor.getExtension(targetMimetype, sourceExtension, targetExtension);

        // Both stay -1 when transformer debug is off.
        long requested = -1;
        int seq = -1;
        // The options are copied, so the puts below never change the definition's own map.
        Map<String, String> transformOptions = new HashMap<>(renditionDefinition.getTransformOptions());
        if (transformerDebug.isEnabled())
        {
            String fileName = (String) nodeService.getProperty(sourceNodeRef, ContentModel.PROP_NAME);
            seq = transformerDebug.debugTransformServiceRequest(sourceMimetype, sourceSize,
                    sourceNodeRef, sourceContentHashCode, fileName, targetMimetype, transformOptions, renditionName);
            requested = System.currentTimeMillis();
        }

        // Client data from a TransformDefinition is used only when it is non-empty. Otherwise a
        // generated ClientData string carries the content hash needed to process the reply.
        String clientData = renditionDefinition instanceof TransformDefinition
               ? StringUtil.isNullOrEmpty(((TransformDefinition) renditionDefinition).getClientData())
                    ? null
                    : ((TransformDefinition) renditionDefinition).getClientData()
                : null;
        if (clientData == null)
        {
            clientData = new ClientData(acsVersion, sourceNodeRef, renditionName, sourceContentHashCode,
                        user, requested, seq, sourceExtension, targetExtension,
                        transformerDebug.isEnabled())
                        .toString();
        }
        TransformRequest transformRequest = new TransformRequest();

        String requestId = null;
        if (renditionDefinition instanceof TransformDefinition)
        {
            requestId = ((TransformDefinition) renditionDefinition).getRequestId();
        }
        // A request id from a TransformDefinition is reused for correlation; otherwise each
        // request gets a fresh random UUID.
        if (requestId == null)
        {
            requestId = UUID.randomUUID().toString();
        }
        transformRequest.setRequestId(requestId);
        transformRequest.setSourceReference(sourceReference);
        transformRequest.setSourceMediaType(sourceMimetype);
        transformRequest.setSourceSize(sourceSize);
        transformRequest.setSourceExtension(sourceExtension);
        transformRequest.setTargetMediaType(targetMimetype);
        transformRequest.setTargetExtension(targetExtension);
        transformRequest.setClientData(clientData);
        transformRequest.setSchema(TRANSFORM_REQUEST_SCHEMA);

        String sourceEncoding = contentData.getEncoding();
        // This is always put, even when null, and it replaces any sourceEncoding that came from
        // the definition.
        transformOptions.put("sourceEncoding", sourceEncoding);
        // The sourceNodeRef is only filled in when the options already ask for it
        if (transformOptions.containsKey("sourceNodeRef") && (transformOptions.get("sourceNodeRef") == null))
        {
            transformOptions.put("sourceNodeRef", sourceNodeRef.toString());
        }
        if (directAccessUrl != null)
        {
            transformOptions.put("directAccessUrl", directAccessUrl);
        }

        transformRequest.setTransformRequestOptions(transformOptions);
        return transformRequest;
    }

    private void validateTransformRequest(TransformRequest transformRequest)
    {
        Errors errors = new DirectFieldBindingResult(transformRequest, "transformRequest");
        validator.validate(transformRequest, errors);
        if (errors.hasErrors())
        {
            if (logger.isErrorEnabled())
            {
                // Each validation error is logged on its own, because the exception message only
                // shows the request.
                errors.getAllErrors().forEach(objectError -> logger.error(objectError.getDefaultMessage()));
            }
            throw new IllegalArgumentException("The supplied transformRequest "+transformRequest+" isn't valid.");
        }
    }

    private ContentData getContentData(NodeRef sourceNodeRef)
    {
        // Existence is checked first, so a deleted node gets its own message instead of a "no
        // content" one.
        if (!nodeService.exists(sourceNodeRef))
        {
            throw new IllegalArgumentException("The supplied sourceNodeRef "+sourceNodeRef+" does not exist any more.");
        }
        ContentData contentData = (ContentData) nodeService.getProperty(sourceNodeRef, ContentModel.PROP_CONTENT);
        // Missing content data and content data without a URL are both rejected.
        if (contentData == null || contentData.getContentUrl() == null)
        {
            throw new IllegalArgumentException("The supplied sourceNodeRef "+sourceNodeRef+" has no content.");
        }
        return contentData;
    }
}
