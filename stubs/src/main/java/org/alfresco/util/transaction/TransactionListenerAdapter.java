/* Stand-in of the host (Alfresco) type TransactionListenerAdapter: a transaction listener that does nothing unless overridden. */
package org.alfresco.util.transaction;

import org.alfresco.repo.transaction.TransactionListener;

public class TransactionListenerAdapter implements TransactionListener
{
    @Override
    public void beforeCommit(boolean readOnly)
    {
    }

    @Override
    public void afterCommit()
    {
    }

    @Override
    public void afterRollback()
    {
    }
}
