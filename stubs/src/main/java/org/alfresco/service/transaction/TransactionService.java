/* Stand-in of the host (Alfresco) type TransactionService: hands out the transaction helper. */
package org.alfresco.service.transaction;

import org.alfresco.repo.transaction.RetryingTransactionHelper;

public interface TransactionService
{
    RetryingTransactionHelper getRetryingTransactionHelper();
}
