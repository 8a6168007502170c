/* Stand-in of the host (Alfresco) type org.alfresco.repo.content.transform.TransformerDebug: when enabled, logs each transform service request and numbers it. */
package org.alfresco.repo.content.transform;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformerDebug
{
    private static final Log logger = LogFactory.getLog(TransformerDebug.class);

    private final AtomicInteger sequence = new AtomicInteger();
    private boolean enabled;

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int debugTransformServiceRequest(String sourceMimetype, long sourceSize, NodeRef sourceNodeRef,
            int contentHashCode, String fileName, String targetMimetype, Map<String, String> options,
            String renditionName)
    {
        int seq = sequence.incrementAndGet();
        if (logger.isDebugEnabled())
        {
            logger.debug(seq + " " + fileName + " " + sourceMimetype + " (" + sourceSize + " bytes) -> "
                    + targetMimetype + " " + renditionName + " " + options + " " + sourceNodeRef
                    + " hash " + contentHashCode);
        }
        return seq;
    }
}
