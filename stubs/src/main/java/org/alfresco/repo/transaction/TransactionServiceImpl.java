/* Stand-in of the host (Alfresco) transaction service: gives the host's transaction helper. */
package org.alfresco.repo.transaction;

import org.alfresco.service.transaction.TransactionService;

public class TransactionServiceImpl implements TransactionService
{
    private RetryingTransactionHelper retryingTransactionHelper;

    public void setRetryingTransactionHelper(RetryingTransactionHelper retryingTransactionHelper)
    {
        this.retryingTransactionHelper = retryingTransactionHelper;
    }

    @Override
    public RetryingTransactionHelper getRetryingTransactionHelper()
    {
        return retryingTransactionHelper;
    }
}
