package org.alfresco.enterprise.repo.queryaccelerator;

import org.alfresco.error.AlfrescoRuntimeException;

/**
 * Signals that the accelerator is disabled.
 */
public class QueryAcceleratorDisabledException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 655599617477997890L;

    /**
     * Constructs an exception with a message resource id
     *
     * @param msgId the message id
     */
    public QueryAcceleratorDisabledException(final String msgId)
    {
        // Only the id is passed, with no format parameters; resolving it to text is left to the
        // parent exception.
        super(msgId);
    }
}
