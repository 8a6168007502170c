/* Stand-in of the host (Alfresco) type BatchProcessor: pulls work from a provider and processes each entry in its own transaction (sequentially). */
package org.alfresco.repo.batch;

import java.util.Collection;

import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.apache.commons.logging.Log;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Runs a worker over all entries of a work provider. Entries run one by one, each in its own transaction;
 * a failing entry is logged and counted, not rethrown.
 *
 * @param <T> the entry type
 */
public class BatchProcessor<T>
{
    private final String processName;
    private final RetryingTransactionHelper retryingTransactionHelper;
    private final BatchProcessWorkProvider<T> workProvider;
    private final Log logger;
    private final int loggingInterval;

    private int totalErrors;

    /**
     * @param processName               the name used in logs
     * @param retryingTransactionHelper runs each entry in a transaction
     * @param workProvider              the source of entries
     * @param workerThreads             requested worker threads (entries run sequentially here)
     * @param batchSize                 requested batch size (each entry gets its own transaction here)
     * @param applicationEventPublisher the event publisher (unused here)
     * @param logger                    the log for progress and errors
     * @param loggingInterval           log progress every this many entries
     */
    public BatchProcessor(String processName, RetryingTransactionHelper retryingTransactionHelper,
            BatchProcessWorkProvider<T> workProvider, int workerThreads, int batchSize,
            ApplicationEventPublisher applicationEventPublisher, Log logger, int loggingInterval)
    {
        this.processName = processName;
        this.retryingTransactionHelper = retryingTransactionHelper;
        this.workProvider = workProvider;
        this.logger = logger;
        this.loggingInterval = Math.max(1, loggingInterval);
    }

    /**
     * Processes all the work.
     *
     * @param worker     the worker
     * @param splitTxns  whether each entry requires a new transaction
     * @return the number of entries processed successfully
     */
    public int process(BatchProcessWorker<T> worker, boolean splitTxns)
    {
        int processed = 0;
        int successes = 0;
        logger.info(processName + ": started, estimated work size " + workProvider.getTotalEstimatedWorkSizeLong());
        Collection<T> work;
        while (!(work = workProvider.getNextWork()).isEmpty())
        {
            for (T entry : work)
            {
                try
                {
                    retryingTransactionHelper.doInTransaction(() ->
                    {
                        worker.beforeProcess();
                        try
                        {
                            worker.process(entry);
                        }
                        finally
                        {
                            worker.afterProcess();
                        }
                        return null;
                    }, false, splitTxns);
                    successes++;
                }
                catch (Throwable e)
                {
                    totalErrors++;
                    logger.warn(processName + ": failed to process " + worker.getIdentifier(entry), e);
                }
                processed++;
                if (processed % loggingInterval == 0)
                {
                    logger.info(processName + ": processed " + processed + " entries, " + totalErrors + " errors");
                }
            }
        }
        logger.info(processName + ": done, " + successes + " succeeded, " + totalErrors + " failed");
        return successes;
    }

    /**
     * Processes single entries.
     *
     * @param <T> the entry type
     */
    public interface BatchProcessWorker<T>
    {
        /**
         * @return a description of the entry for logs
         */
        String getIdentifier(T entry);

        /**
         * Called in the transaction before the entry is processed.
         */
        void beforeProcess() throws Throwable;

        /**
         * Processes one entry.
         */
        void process(T entry) throws Throwable;

        /**
         * Called in the transaction after the entry is processed.
         */
        void afterProcess() throws Throwable;
    }

    /**
     * A worker with no-op defaults; subclasses implement {@link #process}.
     *
     * @param <T> the entry type
     */
    public abstract static class BatchProcessWorkerAdaptor<T> implements BatchProcessWorker<T>
    {
        @Override
        public String getIdentifier(T entry)
        {
            return String.valueOf(entry);
        }

        @Override
        public void beforeProcess() throws Throwable
        {
        }

        @Override
        public void afterProcess() throws Throwable
        {
        }
    }
}
