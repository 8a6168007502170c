/*
 * Tests the rendition event producer bean against the running repository and its JMS broker. Each
 * test creates a node through the node and content services, calls produceRenditionEvent while a
 * consumer listens on the transform request queue, and checks the received message's reply-to
 * queue and JSON body. The tests cover a plain rendition definition, a client TransformDefinition
 * whose own values pass through, and the IllegalArgumentException messages for bad input. The last
 * test covers how the reply queue is derived from the repository id after a ValidLicenseEvent once
 * the reply endpoint is blank. The producer bean is shared, so that test restores the endpoint in
 * finally.
 */
package org.alfresco.enterprise.repo.rendition2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.enterprise.license.ValidLicenseEvent;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.rendition2.RenditionDefinition2;
import org.alfresco.repo.rendition2.RenditionDefinition2Impl;
import org.alfresco.repo.rendition2.TransformDefinition;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Rendition requests put on the transform request queue of the host's broker, read back with a plain JMS consumer.
 */
class RenditionEventProducerTest
{
    /**
     * The reply queue expected while the configured reply endpoint is in use; it is compared with
     * the queue name of each message's JMSReplyTo.
     */
    private static final String REPLY_QUEUE = "org.alfresco.transform.t-reply.acs";

    /**
     * Both beans come from the shared repository context, so setReplyTo on this producer stays in
     * effect for later tests unless it is set back.
     */
    private final RenditionEventProducer producer = RepositoryContext.bean("renditionEventProducer", RenditionEventProducer.class);
    private final NodeService nodeService = RepositoryContext.bean("nodeService", NodeService.class);

    /**
     * Creates a cm:content node named rendition-test.txt in the spaces store. A null text writes
     * no content at all, which the "has no content." case relies on.
     */
    private NodeRef newNode(String text)
    {
        NodeRef nodeRef = nodeService.createNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, ContentModel.TYPE_CONTENT,
                Map.of(ContentModel.PROP_NAME, "rendition-test.txt")).getChildRef();
        if (text != null)
        {
            // The text is written as UTF-8 with mimetype text/plain. "hello" is 5 bytes, the
            // sourceSize that the first test expects, and its sourceMediaType and sourceEncoding
            // come from these same values.
            RepositoryContext.bean("contentService", ContentService.class).putContent(nodeRef, ContentModel.PROP_CONTENT,
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "text/plain", "UTF-8");
        }
        return nodeRef;
    }

    /** Produces the request and reads it off the request queue. */
    private TextMessage produce(NodeRef nodeRef, RenditionDefinition2 definition) throws Exception
    {
        // The connection is closed by try-with-resources once receive returns. The consumer exists
        // and the connection is started before the request is produced.
        try (Connection connection = RepositoryContext.bean("messagingConnectionFactory", ConnectionFactory.class).createConnection())
        {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            var consumer = session.createConsumer(session.createQueue("org.alfresco.transform.t-request.acs"));
            // The arguments are the source reference, the direct access URL, the node, the
            // definition and 42. The first test expects "source-ref" as sourceReference, the URL
            // as the directAccessUrl option, and "42" as a clientData field.
            producer.produceRenditionEvent("source-ref", "http://localhost/direct", nodeRef, definition, 42);
            // Waits at most 10 seconds; on timeout receive gives null and this method returns
            // null.
            return (TextMessage) consumer.receive(10_000);
        }
    }

    private static String replyQueue(TextMessage message) throws Exception
    {
        // The cast expects the producer to set a Queue, not some other Destination, as reply-to.
        return ((Queue) message.getJMSReplyTo()).getQueueName();
    }

    @Test
    void putsTheRequestOnTheQueue() throws Exception
    {
        NodeRef nodeRef = newNode("hello");
        // A HashMap is needed because Map.of rejects null values. The null sourceNodeRef option is
        // expected to come back filled with the node's ref (see the options assertion below).
        Map<String, String> options = new HashMap<>(Map.of("resizeWidth", "100"));
        options.put("sourceNodeRef", null);
        // The run-as user is expected to appear in clientData. It is cleared in finally so later
        // tests do not run as alice.
        AuthenticationUtil.setRunAsUser("alice");
        TextMessage message;
        try
        {
            message = produce(nodeRef, new RenditionDefinition2Impl("doclib", "image/png", options));
        }
        finally
        {
            AuthenticationUtil.setRunAsUser(null);
        }

        assertEquals(REPLY_QUEUE, replyQueue(message));
        JsonNode json = new ObjectMapper().readTree(message.getText());
        assertFalse(json.get("requestId").asText().isBlank());
        assertEquals("source-ref", json.get("sourceReference").asText());
        assertEquals("text/plain", json.get("sourceMediaType").asText());
        assertEquals(5, json.get("sourceSize").asLong());
        assertEquals("txt", json.get("sourceExtension").asText());
        assertEquals("image/png", json.get("targetMediaType").asText());
        assertEquals("png", json.get("targetExtension").asText());
        assertEquals(1, json.get("schema").asInt());
        // The expected clientData joins its fields with U+23D0: "Repo", "7.4.0", the node ref, the
        // rendition name, the 42 passed in produce, the user, "-1", "-1", the source and target
        // extensions, and an empty last field.
        assertEquals(String.join("\u23D0", "Repo", "7.4.0", nodeRef.toString(), "doclib", "42", "alice", "-1", "-1",
                "txt", "png", ""), json.get("clientData").asText());
        // The expected options are the given resizeWidth, the content's encoding, sourceNodeRef
        // replaced by the node's ref, and the direct access URL from the call.
        assertEquals(Map.of("resizeWidth", "100", "sourceEncoding", "UTF-8", "sourceNodeRef", nodeRef.toString(),
                "directAccessUrl", "http://localhost/direct"),
                new ObjectMapper().convertValue(json.get("transformRequestOptions"), Map.class));
    }

    @Test
    void keepsWhatAClientTransformGives() throws Exception
    {
        // A client TransformDefinition brings its own client data, reply queue and request id. The
        // test expects all three to be used verbatim instead of generated values.
        TextMessage message = produce(newNode("hello"), new TransformDefinition("client", "application/pdf", Map.of(),
                "client-data", "client.reply", "request-1"));

        assertEquals("client.reply", replyQueue(message));
        JsonNode json = new ObjectMapper().readTree(message.getText());
        assertEquals("request-1", json.get("requestId").asText());
        assertEquals("client-data", json.get("clientData").asText());
    }

    @Test
    void failsWithoutContentOrValidRequest()
    {
        RenditionDefinition2 pdf = new RenditionDefinition2Impl("pdf", "application/pdf", null);
        NodeRef deleted = newNode("gone");
        nodeService.deleteNode(deleted);
        // A ref that never existed and a node that has been deleted are both expected to fail with
        // the same "does not exist any more." message.
        for (NodeRef nodeRef : new NodeRef[] {new NodeRef(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, "no-such-node"), deleted})
        {
            assertTrue(assertThrows(IllegalArgumentException.class, () -> produce(nodeRef, pdf)).getMessage()
                    .endsWith("does not exist any more."));
        }
        assertTrue(assertThrows(IllegalArgumentException.class, () -> produce(newNode(null), pdf)).getMessage()
                .endsWith("has no content."));
        // A definition with a null target mimetype is expected to be rejected as "isn't valid."
        // even though the node has content.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> produce(newNode("hello"), new RenditionDefinition2Impl("none", null, null))).getMessage()
                .endsWith("isn't valid."));
    }

    @Test
    void derivesTheReplyToOnValidLicenseEvent() throws Exception
    {
        // The repository id; its first 13 characters go into the derived reply queue name.
        String id = RepositoryContext.bean("currentRepoDescriptorDAO", DescriptorDAO.class).getDescriptor().getId();
        NodeRef nodeRef = newNode("hello");
        RenditionDefinition2 pdf = new RenditionDefinition2Impl("pdf", "application/pdf", null);
        try
        {
            // With the configured endpoint in place, a ValidLicenseEvent is expected to leave the
            // reply queue as REPLY_QUEUE.
            RepositoryContext.get().publishEvent(new ValidLicenseEvent(this));
            assertEquals(REPLY_QUEUE, replyQueue(produce(nodeRef, pdf)));

            // A blank endpoint followed by a new ValidLicenseEvent is expected to switch the reply
            // queue to "org.alfresco.transform.t-reply." + the first 13 characters of the id +
            // ".acs".
            producer.setReplyTo("");
            RepositoryContext.get().publishEvent(new ValidLicenseEvent(this));
            assertEquals("org.alfresco.transform.t-reply." + id.substring(0, 13) + ".acs", replyQueue(produce(nodeRef, pdf)));
        }
        finally
        {
            // Restores the endpoint from the transform.service.reply.endpoint global property,
            // because the producer bean is shared with the other tests.
            producer.setReplyTo(RepositoryContext.bean("global-properties", Properties.class)
                    .getProperty("transform.service.reply.endpoint"));
        }
    }
}
