/* Stand-in of the host (Alfresco) type LockAcquisitionException: thrown when a job lock is held by someone else. */
package org.alfresco.repo.lock;

import org.alfresco.error.AlfrescoRuntimeException;

/**
 * A lock could not be taken.
 */
public class LockAcquisitionException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param msgId the message
     */
    public LockAcquisitionException(String msgId)
    {
        super(msgId);
    }
}
