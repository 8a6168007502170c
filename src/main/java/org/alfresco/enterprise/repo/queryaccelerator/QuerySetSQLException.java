/*
 * Unchecked AlfrescoRuntimeException built from a single message id, with no cause attached.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import org.alfresco.error.AlfrescoRuntimeException;

public class QuerySetSQLException extends AlfrescoRuntimeException
{
    private static final long serialVersionUID = 4995970250716285603L;

    public QuerySetSQLException(String msgId)
    {
        super(msgId);
    }
}
