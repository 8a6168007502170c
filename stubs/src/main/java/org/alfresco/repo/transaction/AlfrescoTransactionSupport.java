/* Stand-in of the host (Alfresco) type AlfrescoTransactionSupport: binds listeners to the current Spring transaction, each once. */
package org.alfresco.repo.transaction;

import java.util.LinkedHashSet;
import java.util.Set;

import org.alfresco.error.AlfrescoRuntimeException;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public abstract class AlfrescoTransactionSupport
{
    private static final String LISTENERS_KEY = AlfrescoTransactionSupport.class.getName() + ".listeners";

    /**
     * Binds the listener to the current transaction: it hears of the commit or rollback.
     *
     * @throws AlfrescoRuntimeException when no transaction is active
     */
    @SuppressWarnings("unchecked")
    public static void bindListener(TransactionListener listener)
    {
        if (!TransactionSynchronizationManager.isSynchronizationActive())
        {
            throw new AlfrescoRuntimeException("No transaction is active to bind the listener to: " + listener);
        }
        Set<TransactionListener> listeners = (Set<TransactionListener>) TransactionSynchronizationManager.getResource(LISTENERS_KEY);
        if (listeners == null)
        {
            listeners = new LinkedHashSet<>();
            TransactionSynchronizationManager.bindResource(LISTENERS_KEY, listeners);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization()
            {
                @Override
                public void beforeCommit(boolean readOnly)
                {
                    // Works on a copy taken once, so a listener bound while others run
                    // beforeCommit misses beforeCommit and is only told after completion; the host
                    // keeps calling beforeCommit until no new listener has been bound.
                    listeners().forEach(l -> l.beforeCommit(readOnly));
                }

                @Override
                public void afterCompletion(int status)
                {
                    Set<TransactionListener> bound = listeners();
                    TransactionSynchronizationManager.unbindResource(LISTENERS_KEY);
                    for (TransactionListener l : bound)
                    {
                        if (status == STATUS_COMMITTED)
                        {
                            l.afterCommit();
                        }
                        else
                        {
                            l.afterRollback();
                        }
                    }
                }
            });
        }
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    private static Set<TransactionListener> listeners()
    {
        return new LinkedHashSet<>((Set<TransactionListener>) TransactionSynchronizationManager.getResource(LISTENERS_KEY));
    }
}
