/* Stand-in of the host (Alfresco) type RetryingTransactionHelper: runs a callback in a real Spring transaction, again when the database reports a transient failure. */
package org.alfresco.repo.transaction;

import org.alfresco.error.AlfrescoRuntimeException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

public class RetryingTransactionHelper
{
    private static final Log LOGGER = LogFactory.getLog(RetryingTransactionHelper.class);

    private PlatformTransactionManager transactionManager;
    /**
     * Fixed at three attempts in all, with no setter, where Alfresco's helper lets its retry count
     * be configured.
     */
    private static final int MAX_RETRIES = 3;
    private boolean forceWritable;

    /**
     * The work done in a transaction.
     */
    @FunctionalInterface
    public interface RetryingTransactionCallback<Result>
    {
        Result execute() throws Throwable;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager)
    {
        this.transactionManager = transactionManager;
    }

    /**
     * Lets read-only transactions write all the same.
     */
    public void setForceWritable(boolean forceWritable)
    {
        this.forceWritable = forceWritable;
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb)
    {
        return doInTransaction(cb, false, false);
    }

    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly)
    {
        return doInTransaction(cb, readOnly, false);
    }

    /**
     * Runs the callback in the current transaction, or a new one when there is none or requiresNew is set.
     */
    public <R> R doInTransaction(RetryingTransactionCallback<R> cb, boolean readOnly, boolean requiresNew)
    {
        TransactionTemplate template = new TransactionTemplate(transactionManager);
        template.setReadOnly(readOnly && !forceWritable);
        template.setPropagationBehavior(requiresNew ? TransactionDefinition.PROPAGATION_REQUIRES_NEW
                : TransactionDefinition.PROPAGATION_REQUIRED);
        for (int attempt = 1;; attempt++)
        {
            try
            {
                return template.execute(status -> {
                    try
                    {
                        return cb.execute();
                    }
                    catch (RuntimeException | Error e)
                    {
                        throw e;
                    }
                    catch (Throwable e)
                    {
                        throw new AlfrescoRuntimeException("Transactional work failed", e);
                    }
                });
            }
            catch (TransientDataAccessException e)
            {
                if (attempt >= MAX_RETRIES)
                {
                    throw e;
                }
                // In this stub the next attempt starts at once and only a
                // TransientDataAccessException thrown straight from the template is retried.
                // Alfresco's helper waits a random interval between retries and retries on more
                // kinds of failure.
                LOGGER.debug("Retrying transaction after: " + e.getMessage());
            }
        }
    }
}
