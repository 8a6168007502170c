/*
 * Checks that a transform reply sent as JSON to a reply queue on the repository's broker reaches
 * the transformEventProcessor bean through the Camel route. The reply helper tags each message
 * with a random request id and takes replies from the processor until that id appears, so replies
 * from other traffic are skipped. The first test uses the configured reply queue. The second adds
 * a route built with a blank endpoint and expects it to listen on a queue derived from the
 * repository id, then stops and removes that route.
 */
package org.alfresco.enterprise.repo.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.UUID;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Session;

import org.alfresco.enterprise.RepositoryContext;
import org.alfresco.repo.descriptor.DescriptorDAO;
import org.alfresco.repo.rendition2.TransformEventProcessor;
import org.alfresco.transform.client.model.TransformReply;
import org.apache.camel.CamelContext;
import org.junit.jupiter.api.Test;

/**
 * Transform replies put on the reply queue of the host's broker reach the host's processor through the route.
 */
class TransformEventsRouteBuilderTest
{
    /** Puts a reply on the queue and waits for the processor to get it. */
    private static TransformReply reply(String queue) throws Exception
    {
        // A random id tells this test's reply apart from any others the processor has queued.
        String requestId = UUID.randomUUID().toString();
        try (Connection connection = RepositoryContext.bean("messagingConnectionFactory", ConnectionFactory.class).createConnection())
        {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // The body carries status 201, target reference, client data and schema 1, which the
            // first test expects the processor to hand over unchanged.
            session.createProducer(session.createQueue(queue)).send(session.createTextMessage("{\"requestId\":\""
                    + requestId + "\",\"targetReference\":\"target-1\",\"status\":201,\"clientData\":\"data\",\"schema\":1}"));
        }
        TransformEventProcessor processor = RepositoryContext.bean("transformEventProcessor", TransformEventProcessor.class);
        // Each takeReply waits up to 10 seconds. The loop ends on null, so the helper returns null
        // once 10 seconds pass without any reply after the last one taken.
        for (TransformReply reply = processor.takeReply(10_000); reply != null; reply = processor.takeReply(10_000))
        {
            if (requestId.equals(reply.getRequestId()))
            {
                return reply;
            }
        }
        return null;
    }

    @Test
    void handsTheReplyToTheProcessor() throws Exception
    {
        TransformReply reply = reply("org.alfresco.transform.t-reply.acs");

        assertNotNull(reply);
        assertEquals("target-1", reply.getTargetReference());
        assertEquals(201, reply.getStatus());
        assertEquals("data", reply.getClientData());
        assertEquals(1, reply.getSchema());
    }

    @Test
    void derivesTheEndpointWhenBlank() throws Exception
    {
        String id = RepositoryContext.bean("currentRepoDescriptorDAO", DescriptorDAO.class).getDescriptor().getId();
        // Built through the bean factory so its dependencies are autowired as for a context bean.
        // The blank endpoint is expected to make it derive the queue from the first 13 characters
        // of the repository id.
        TransformEventsRouteBuilder builder = RepositoryContext.get().getAutowireCapableBeanFactory()
                .createBean(TransformEventsRouteBuilder.class);
        builder.setEndpoint("");
        // A distinct route id lets the finally block stop and remove this route without touching
        // the context's own reply route.
        builder.setRouteId("derived-reply-route-test");
        CamelContext camelContext = RepositoryContext.bean("camelContext", CamelContext.class);
        camelContext.addRoutes(builder);
        try
        {
            assertNotNull(reply("org.alfresco.transform.t-reply." + id.substring(0, 13) + ".acs"));
        }
        finally
        {
            // Camel removes only a stopped route, so the stop must come before removeRoute.
            camelContext.getRouteController().stopRoute("derived-reply-route-test");
            camelContext.removeRoute("derived-reply-route-test");
        }
    }
}
