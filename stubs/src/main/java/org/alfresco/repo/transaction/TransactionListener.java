/* Stand-in of the host (Alfresco) type TransactionListener: told of the end of the transaction it is bound to. */
package org.alfresco.repo.transaction;

public interface TransactionListener
{
    void beforeCommit(boolean readOnly);

    void afterCommit();

    void afterRollback();
}
