/* Stand-in of the host (Alfresco) transform reply consumer: the Camel processor at the end of the reply route; it logs each TransformReply and keeps the latest ones for the host to take. */
package org.alfresco.repo.rendition2;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.alfresco.transform.client.model.TransformReply;
import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformEventProcessor implements Processor
{
    private static final Log logger = LogFactory.getLog(TransformEventProcessor.class);

    private final BlockingQueue<TransformReply> replies = new LinkedBlockingQueue<>(100);

    @Override
    public void process(Exchange exchange) throws Exception
    {
        TransformReply reply = exchange.getIn().getMandatoryBody(TransformReply.class);
        logger.info("Transform reply received: " + reply);
        while (!replies.offer(reply))
        {
            replies.poll();
        }
    }

    /**
     * @return the oldest reply kept, waiting up to the timeout for one; null if none came
     */
    public TransformReply takeReply(long timeoutMillis) throws InterruptedException
    {
        return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
