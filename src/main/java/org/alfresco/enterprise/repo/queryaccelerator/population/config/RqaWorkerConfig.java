/*
 * Spring configuration that builds PopulateRqaTableWorker instances for query sets. Each worker is
 * wired with the same NodeDAO, RqaDAO, JobLockService and RetryingTransactionHelper, plus a batch
 * size read once from the global properties when this config is constructed. The exposed Function
 * bean lets callers obtain a worker for any QuerySetInfo by delegating to rqaWorkerProvider, which
 * builds and wires a fresh worker on each call.
 */
package org.alfresco.enterprise.repo.queryaccelerator.population.config;

import java.util.Properties;
import java.util.function.Function;

import org.alfresco.enterprise.repo.queryaccelerator.QuerySetInfo;
import org.alfresco.enterprise.repo.queryaccelerator.dao.RqaDAO;
import org.alfresco.enterprise.repo.queryaccelerator.population.PopulateRqaTableWorker;
import org.alfresco.repo.domain.node.NodeDAO;
import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

@Configuration
public class RqaWorkerConfig
{
    private static final Log LOGGER = LogFactory.getLog(RqaWorkerConfig.class);
    public static final String BATCH_SIZE_PROP = "queryAccelerator.populator.workerBatchSize";
    public static final int BATCH_SIZE_DEFAULT = 10000;
    private final NodeDAO nodeDAO;
    private final RqaDAO rqaDAO;
    private final JobLockService jobLockService;
    private final RetryingTransactionHelper retryingTransactionHelper;
    private final int batchSize;

    @Autowired
    public RqaWorkerConfig(NodeDAO nodeDAO, RqaDAO rqaDAO, JobLockService jobLockService,
                           RetryingTransactionHelper retryingTransactionHelper, @Qualifier("global-properties") Properties globalProperties)
    {
        this.nodeDAO = nodeDAO;
        this.rqaDAO = rqaDAO;
        this.jobLockService = jobLockService;
        this.retryingTransactionHelper = retryingTransactionHelper;
        // The property is read only here, so changing it later has no effect on workers built
        // afterwards.
        this.batchSize = getBatchSize(globalProperties.getProperty(BATCH_SIZE_PROP));
    }

    /**
     * Resolves the configured batch size with a fallback. For example, "500" gives 500, while
     * "abc" logs a warning and gives 10000, and null or "" gives 10000. No range check is made, so
     * "0" or "-5" are returned as parsed.
     */
    private int getBatchSize(String batchSizeStr)
    {
        // An empty string is treated the same as an unset property.
        if (batchSizeStr != null && !batchSizeStr.isEmpty())
        {
            try
            {
                // Integer.parseInt does not trim, so a value such as " 500" with a leading space
                // falls back to the default.
                int size = Integer.parseInt(batchSizeStr);
                LOGGER.info("QuerySet batch size property is set to [" + size + "].");
                return size;
            } catch (NumberFormatException nx)
            {
                LOGGER.warn("Invalid QuerySet batch size value, fallback to the default size of [" + BATCH_SIZE_DEFAULT + "]. Cause of fallback: " + nx.getMessage());
                return BATCH_SIZE_DEFAULT;
            }
        } else
        {
            LOGGER.info("QuerySet batch size property is not set. Using the default batch size of [" + BATCH_SIZE_DEFAULT + "].");
            return BATCH_SIZE_DEFAULT;
        }
    }

    /**
     * Factory function producing a PopulateRqaTableWorker for a given QuerySetInfo.
     * <p>
     * This does not create new instances of PopulateRqaTableWorker but delegates the actual work to rqaWorkerProvider.
     *
     * @return the worker factory function
     */
    @Bean
    public Function<QuerySetInfo, PopulateRqaTableWorker> populateRqaTableWorkerFactory()
    {
        // Callers apply this function to a QuerySetInfo instead of building workers themselves;
        // each application goes through rqaWorkerProvider.
        return this::rqaWorkerProvider;
    }

    /**
     * We can inject several PopulateRqaTableWorker instances since they will have a prototype scope (new instance for each injection)
     *
     * @param querySetInfo the query set the worker populates
     * @return PopulateRqaTableWorker instance
     */
    @Bean
    @Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    public PopulateRqaTableWorker rqaWorkerProvider(QuerySetInfo querySetInfo)
    {
        // A new worker is created per call, so workers share the injected services and batch size
        // but no per-query-set state.
        PopulateRqaTableWorker worker = new PopulateRqaTableWorker(querySetInfo);
        worker.setNodeDAO(this.nodeDAO);
        worker.setRqaDAO(this.rqaDAO);
        worker.setJobLockService(this.jobLockService);
        worker.setRetryingTransactionHelper(this.retryingTransactionHelper);
        worker.setBatchSize(this.batchSize);
        return worker;
    }
}
