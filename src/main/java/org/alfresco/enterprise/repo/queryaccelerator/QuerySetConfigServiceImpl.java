/*
 * Loads query set config files under a job lock, validates them, writes and runs a table-creation
 * SQL script for each new query set name or higher version, and keeps the query set registry and a
 * shared cache of QuerySetInfo keyed by table name in step. readConfigFiles takes the lock and
 * binds a transaction listener, then readConfigFilesImpl validates every file before any script is
 * written. After the surrounding transaction commits, the listener starts population of the cached
 * query sets that are not live, in a new transaction run as the system user. The updatesDetected
 * flag is reset at the start of each read and set by new names, new versions or registered names
 * missing from the config, and refreshQuerySets returns it. Activation, removal and status changes
 * go through updateRegisteredStatus, so the registry and the cache change together.
 */
package org.alfresco.enterprise.repo.queryaccelerator;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.alfresco.enterprise.repo.queryaccelerator.dao.RqaDataDefinition;
import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.alfresco.enterprise.repo.queryaccelerator.population.PopulateRqaService;
import org.alfresco.enterprise.repo.queryaccelerator.sql.QuerySetInfoImpl;
import org.alfresco.enterprise.repo.queryaccelerator.sql.QuerySetSqlWriter;
import org.alfresco.enterprise.repo.queryaccelerator.sql.QuerySetSqlWriterFactory;
import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.cache.SimpleCache;
import org.alfresco.repo.domain.dialect.Dialect;
import org.alfresco.repo.domain.schema.script.ScriptExecutor;
import org.alfresco.repo.lock.JobLockService;
import org.alfresco.repo.lock.LockAcquisitionException;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.AlfrescoTransactionSupport;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.Pair;
import org.alfresco.util.PropertyCheck;
import org.alfresco.util.TempFileProvider;
import org.alfresco.util.VmShutdownListener;
import org.alfresco.util.transaction.TransactionListenerAdapter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationEvent;
import org.springframework.extensions.surf.util.AbstractLifecycleBean;

public class QuerySetConfigServiceImpl extends AbstractLifecycleBean implements QuerySetConfigService, InitializingBean
{
    private static final Log LOGGER = LogFactory.getLog(QuerySetConfigServiceImpl.class);

    /**
     * The lock name is built from the class name, so every instance of this class contends for the
     * same lock.
     */
    private static final QName LOCK_QNAME = QName.createQName(NamespaceService.SYSTEM_MODEL_1_0_URI,
            QuerySetConfigServiceImpl.class.getName());
    /**
     * Time to live of the job lock in milliseconds, passed to both getLock and refreshLock; the
     * refresh callback keeps the lock alive while a read is running.
     */
    private static final long LOCK_TTL = 30000;
    /**
     * Turns a temp file path into a URL string for executeScriptUrl, e.g. "/tmp/docs-1.sql"
     * becomes "file:/tmp/docs-1.sql".
     */
    private static final String FILE_URL_PREFIX = "file:";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ScriptExecutor scriptExecutor;
    private Dialect dialect;
    private RqaDataDefinition rqaDataDefinition;
    private QuerySetHelper querySetHelper;
    private DefaultQuerySetConfigValidator querySetConfigValidator;
    private QuerySetRegistry querySetRegistry;
    private JobLockService jobLockService;
    private PopulateRqaService populateRqaService;
    private TransactionService transactionService;
    /**
     * One listener instance, bound to the current transaction on each read so that population
     * starts only after the table-creating transaction commits.
     */
    private final QuerySetUpdateTransactionListener querySetUpdateTransactionListener = new QuerySetUpdateTransactionListener();

    private String configPath;
    private boolean enabled;
    /**
     * Keyed by QuerySetInfo.getTableName(); removeFromCacheAndDeregisterQuerySet builds its key
     * with QuerySetUtils.getSqlTableName, so both must yield the same string for removals to hit.
     */
    private SimpleCache<String, QuerySetInfo> queryAcceleratorCache;
    /**
     * Shared across calls: handleNewOrExistingTable and checkForDeletedTables set it, and
     * refreshQuerySets reads it after the read completes.
     */
    private final AtomicBoolean updatesDetected = new AtomicBoolean(false);

    public void setScriptExecutor(final ScriptExecutor scriptExecutor)
    {
        this.scriptExecutor = scriptExecutor;
    }

    public void setDialect(final Dialect dialect)
    {
        this.dialect = dialect;
    }

    public void setRqaDataDefinition(final RqaDataDefinition rqaDataDefinition)
    {
        this.rqaDataDefinition = rqaDataDefinition;
    }

    public void setQuerySetHelper(final QuerySetHelper querySetHelper)
    {
        this.querySetHelper = querySetHelper;
    }

    public void setQuerySetConfigValidator(final DefaultQuerySetConfigValidator querySetConfigValidator)
    {
        this.querySetConfigValidator = querySetConfigValidator;
    }

    public void setQuerySetRegistry(final QuerySetRegistry querySetRegistry)
    {
        this.querySetRegistry = querySetRegistry;
    }

    public void setJobLockService(final JobLockService jobLockService)
    {
        this.jobLockService = jobLockService;
    }

    @Override
    public void setPopulateRqaService(final PopulateRqaService populateRqaService)
    {
        this.populateRqaService = populateRqaService;
    }

    public void setTransactionService(final TransactionService transactionService)
    {
        this.transactionService = transactionService;
    }

    @Override
    public String getConfigPath()
    {
        return configPath;
    }

    @Override
    public void setConfigPath(final String configPath)
    {
        this.configPath = configPath;
    }

    public void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setQueryAcceleratorCache(final SimpleCache<String, QuerySetInfo> queryAcceleratorCache)
    {
        this.queryAcceleratorCache = queryAcceleratorCache;
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // When disabled the dependency checks are skipped, so a disabled bean may leave any of
        // them unset; when enabled, a missing dependency fails at startup.
        if (!enabled)
        {
            LOGGER.info("Query accelerator service is disabled.");
            return;
        }
        PropertyCheck.mandatory(this, "scriptExecutor", scriptExecutor);
        PropertyCheck.mandatory(this, "dialect", dialect);
        PropertyCheck.mandatory(this, "rqaDataDefinition", rqaDataDefinition);
        PropertyCheck.mandatory(this, "querySetHelper", querySetHelper);
        PropertyCheck.mandatory(this, "querySetConfigValidator", querySetConfigValidator);
        PropertyCheck.mandatory(this, "querySetRegistry", querySetRegistry);
        PropertyCheck.mandatory(this, "jobLockService", jobLockService);
        PropertyCheck.mandatory(this, "populateRqaService", populateRqaService);
        PropertyCheck.mandatory(this, "transactionService", transactionService);
        PropertyCheck.mandatory(this, "configPath", configPath);
        PropertyCheck.mandatory(this, "queryAcceleratorCache", queryAcceleratorCache);
    }

    @Override
    protected void onBootstrap(final ApplicationEvent applicationEvent)
    {
        if (!enabled) { return; }
        // Warms the cache from the registry at bootstrap: every registered version of every name
        // is put under its own table name, so the cache covers LIVE, INPROGRESS and other versions
        // alike.
        final Set<String> allTableNames = querySetRegistry.getAllRegisteredTableNames();
        allTableNames.forEach(tableName -> {
            final Map<Integer, QuerySetInfo> allVersions = querySetRegistry.getAllRegisteredVersions(tableName);
            allVersions.values().forEach(querySetInfo -> queryAcceleratorCache.put(querySetInfo.getTableName(), querySetInfo));
        });
    }

    @Override
    protected void onShutdown(final ApplicationEvent applicationEvent)
    {
        // no-op
    }

    /**
     * Reads the RQA configuration files from the configured path
     * and creates required SQL scripts for creation of new tables in the DB.
     */
    @Override
    public void readConfigFiles()
    {
        // Returns silently when disabled, unlike refreshQuerySets, which throws.
        if (!enabled) { return; }
        final LockCallback lockCallback = new LockCallback();
        // Stays null until the lock is obtained, so the finally block releases the lock only if
        // this call actually got it.
        String lockToken = null;
        try
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query accelerator configuration started.");
            }
            // If another holder has the lock, LockAcquisitionException skips the whole read; any
            // other exception, such as a validation failure, propagates after the finally block
            // releases the lock.
            lockToken = acquireLock(lockCallback);
            readConfigFilesImpl();

            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query accelerator configuration completed.");
            }
        }
        catch (LockAcquisitionException e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query accelerator configuration already underway.");
            }
        }
        catch (VmShutdownListener.VmShutdownException e)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query accelerator configuration aborted.");
            }
        }
        finally
        {
            // Runs on every path: it stops the refresh callback and releases the token if one was
            // taken.
            releaseLock(lockCallback, lockToken);
        }
    }

    /**
     * Loads and validates the query set config files, runs the table creation scripts
     * for new query sets and checks for deleted tables.
     */
    private void readConfigFilesImpl()
    {
        // Reset first so the flag reports only what this read found.
        updatesDetected.set(false);
        // Population depends on this binding: the listener's afterCommit starts it only once the
        // tables created below are visible.
        AlfrescoTransactionSupport.bindListener(querySetUpdateTransactionListener);
        final QuerySetConfigFileFinder finder = newQuerySetConfigFinder();
        finder.loadConfigFiles(configPath);
        final List<QuerySetDetails> querySets = finder.getQuerySets();
        // Every file is validated before any script is written or any registry entry is added, so
        // one invalid file stops the whole read.
        validateConfigFiles(querySets);

        // Only new names or new versions produce a script; existing query sets are merely
        // re-cached by handleNewOrExistingTable.
        final List<File> scripts = convertToSqlScripts(querySets);
        scripts.forEach(file -> {
            try
            {
                scriptExecutor.executeScriptUrl(FILE_URL_PREFIX + file.getPath());
            }
            catch (final Exception ex)
            {
                // The first failing script stops the rest; the checked exception is wrapped with
                // the script path.
                throw new AlfrescoRuntimeException("Unable to run SQL script: " + file.getPath(), ex);
            }
        });
        // Runs after the scripts so deletions also count towards updatesDetected for this read.
        checkForDeletedTables(querySets);
    }

    /**
     * Starts population of the cached query sets that are not live.
     * This needs to be called in a separate transaction after committing the transaction that creates
     * the tables, otherwise the tables would not be visible.
     */
    protected void populateRequiredTables()
    {
        // Keeps only entries whose isLive is false, e.g. a cache holding v1 LIVE and v2 INPROGRESS
        // of one name passes only v2 to population.
        final Collection<QuerySetInfo> values = getCacheValues().stream().filter(qs -> !qs.isLive()).collect(Collectors.toList());
        populateRqaService.start(values);
    }

    @Override
    public Set<QuerySetInfo> getQuerySets()
    {
        // Returns a new set built from the cache on each call.
        return getCacheValues();
    }

    @Override
    public Set<QuerySetInfo> getQuerySets(final QuerySetStatus querySetStatus)
    {
        return getCacheValues().stream().filter(querySetInfo ->
                querySetInfo.getStatus().equals(querySetStatus)).collect(Collectors.toSet());
    }

    @Override
    public List<QuerySetOverview> getQuerySetsOverview()
    {
        final List<QuerySetOverview> querySetOverviews = new ArrayList<>();

        // Table names found in the database; entries matched to cached query sets are removed from
        // this set in the loop below.
        final Set<String> tableNamesInDb = getAllQuerySetTableNamesFromDb();

        final Set<QuerySetInfo> cachedQuerySets = getQuerySets();
        for (final QuerySetInfo qsi : cachedQuerySets)
        {

            final String tableName = qsi.getTableName();
            final QuerySetOverview querySetOverview = new QuerySetOverview(tableName);
            // Splits the table name back into the query set name and version for the overview row.
            final Pair<String, Integer> nameAndVersion = QuerySetUtils.getNameVersionPair(tableName);
            querySetOverview.setName(nameAndVersion.getFirst());
            querySetOverview.setVersion(nameAndVersion.getSecond());
            querySetOverview.setStatus(qsi.getStatus());
            querySetOverview.setTableInDb(tableNamesInDb.contains(tableName));

            querySetOverviews.add(querySetOverview);
            // After the loop, the set holds only database tables with no cache entry, which the
            // second loop reports.
            tableNamesInDb.remove(tableName);
        }
        // tables in db which are not in the cache
        for (final String tableName : tableNamesInDb)
        {
            // These rows carry only the table name and tableInDb = true; name, version and status
            // are not set here.
            final QuerySetOverview querySetOverview = new QuerySetOverview(tableName);
            querySetOverview.setTableInDb(true);
            querySetOverviews.add(querySetOverview);
        }
        // Sorted by name ascending, then version descending.
        sortQuerySetOverviewList(querySetOverviews);

        return querySetOverviews;
    }

    @Override
    public boolean refreshQuerySets() throws QueryAcceleratorDisabledException
    {
        // Throws when disabled so the caller can tell a disabled service from a read that found no
        // updates.
        if (!enabled)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query accelerator service is disabled.");
            }
            throw new QueryAcceleratorDisabledException("Query accelerator service is disabled.");
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Refreshing query sets - checking for updates...");
        }
        // If the lock is held elsewhere the read is skipped and the flag is not reset, so this
        // returns the value left by the last completed read.
        readConfigFiles();
        return updatesDetected.get();
    }

    @Override
    public void activateQuerySet(final String name, final Integer version)
    {

        // Only a registered INPROGRESS version can be activated; any other case logs a warning and
        // changes nothing.
        if (querySetRegistry.isRegistered(name, version) &&
                querySetRegistry.getStatus(name, version).equals(QuerySetStatus.INPROGRESS))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query sets - activating query set: " + name + ", version: " + version);
            }
            final Integer oldLiveVersion = querySetRegistry.getVersion(name, QuerySetStatus.LIVE);
            // Retires the current LIVE version first, then makes the new one LIVE; e.g. v1 LIVE
            // and v2 INPROGRESS end as v1 RETIRED and v2 LIVE. A repeated activation of the same
            // version skips the retire step.
            if (oldLiveVersion != null && !oldLiveVersion.equals(version))
            {
                updateRegisteredStatus(name, oldLiveVersion, QuerySetStatus.RETIRED);
            }
            updateRegisteredStatus(name, version, QuerySetStatus.LIVE);
        }
        else
        {
            LOGGER.warn("Query sets - cannot activate query set: " + name + ", version: " + version + " is not registered as IN-PROGRESS");
        }
    }

    @Override
    public boolean removeQuerySet(final String name, final Integer version)
    {

        LOGGER.info("Attempting to remove query set: " + name + " version: " + version);
        boolean removed = false;
        // For an INPROGRESS version the table is not dropped here: population is stopped with a
        // callback that deregisters and drops it, and the callback's result is not returned, so
        // this path returns false. Any other status deregisters and drops at once.
        if (QuerySetStatus.INPROGRESS.equals(getQuerySetStatus(name, version)))
        {
            final QuerySetInfo querySet = querySetRegistry.getQuerySetInfo(name, version);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query sets - stopping population of table: " + name + ", version: " + version);
            }
            // if this is an INPROGRESS version, do not drop the table here.
            // stop the population process and let it clean up.
            populateRqaService.stop(querySet, (x) -> deRegisterAndDropTable(name, version));

        }
        else
        {
            // drop the table
            removed = deRegisterAndDropTable(name, version);
        }

        return removed;
    }

    @Override
    public QuerySetStatus getQuerySetStatus(final String name, final Integer version)
    {
        return querySetRegistry.getStatus(name, version);
    }

    @Override
    public boolean isTableInDatabase(final String name, final Integer version) throws QuerySetSQLException
    {

        // Builds the SQL table name from name and version, the same form used as the cache key.
        final String affixedName = QuerySetUtils.getSqlTableName(name, version);
        try
        {
            return rqaDataDefinition.isTableInDatabase(affixedName);
        }
        catch (final SQLException e)
        {
            // The SQLException is rethrown as QuerySetSQLException carrying only its message, not
            // the cause.
            throw new QuerySetSQLException(e.getMessage());
        }
    }

    private List<File> convertToSqlScripts(final List<QuerySetDetails> querySetDetails)
    {
        // Sized for one script per query set, the most this list can hold.
        final List<File> scripts = new ArrayList<>(querySetDetails.size());
        querySetDetails.forEach(q -> handleNewOrExistingTable(scripts, q));

        // Checked after every query set is handled, so the message means none of them was new.
        if (LOGGER.isDebugEnabled() && !updatesDetected.get())
        {
            LOGGER.debug("Query set configuration - no new tables detected");
        }
        return scripts;
    }

    /**
     * Validates each config file.
     */
    private void validateConfigFiles(final List<QuerySetDetails> list)
    {
        // Each validator call may throw, which aborts the whole read before any script is created.
        list.forEach(q -> querySetConfigValidator.validate(q));
    }

    /**
     * Check if new or existing
     * If the QuerySet exists in the registry it is only added to the cache when missing there
     * Otherwise we check the previous versions and add the table
     *
     * @param scripts
     * @param q
     */
    private void handleNewOrExistingTable(final List<File> scripts, final QuerySetDetails q)
    {
        // Chooses one of three cases: a new name, a new version of a known name, or an already
        // registered version.
        final String name = q.getName();
        final Integer version = q.getVersion();

        // A name with no registered version at all: its table is scripted, registered and cached.
        if (!querySetRegistry.isRegistered(name))
        {
            LOGGER.info("Query set configuration - detected new table: " + name + " version: " + version);
            updatesDetected.set(true);

            addTable(scripts, q);

        }
        else
        {
            // A known name with an unregistered version: versions not greater than every
            // registered one are rejected, any INPROGRESS version is stopped, then the new table
            // is added.
            if (!querySetRegistry.isRegistered(name, version))
            {
                LOGGER.info("Query set configuration - detected new version: " + name + " version: " + version);
                updatesDetected.set(true);

                // reject versions that are not greater than the registered ones
                checkAgainstPreviousVersionNumbers(name, version);
                // At most the one INPROGRESS version found here is stopped; its status becomes
                // OBSOLETE through the stop callback rather than at once.
                final Integer inProgressVersion = querySetRegistry.getVersion(name, QuerySetStatus.INPROGRESS);
                if (inProgressVersion != null)
                {
                    // cancel the job
                    final QuerySetInfo querySet = querySetRegistry.getQuerySetInfo(
                            name, inProgressVersion);
                    populateRqaService.stop(
                            querySet,
                            (x) -> updateRegisteredStatus(name, inProgressVersion, QuerySetStatus.OBSOLETE));
                }
                // Added after the stop request, so the new version is registered even if the old
                // population has not yet finished stopping.
                addTable(scripts, q);
            }
            else
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("QuerySet: '" + name + "' with version: '" + version + "' already exists.");
                }
                // An already registered version writes nothing and leaves updatesDetected alone;
                // it is only put back into the cache when the entry is missing there.
                final QuerySetInfo entry = querySetRegistry.getQuerySetInfo(name, version);
                if (!queryAcceleratorCache.contains(entry.getTableName()))
                {
                    queryAcceleratorCache.put(entry.getTableName(), entry);
                }
            }
        }

    }

    /**
     * Send a warning for any tables that are registered but don't match any of the config file names.
     */
    private void checkForDeletedTables(final List<QuerySetDetails> querySets)
    {
        // Registered names absent from the config are only reported, not deregistered; removal is
        // left to removeQuerySet.
        boolean deletionsDetected = false;

        // Check for deleted tables
        // Get all table names from the config files
        final List<String> configTables = getAllConfigFileTableNames(querySets);
        // Compared with the plain names collected from the config files, one entry per config
        // file.
        final Set<String> registeredTables = querySetRegistry.getAllRegisteredTableNames();
        for (final String registeredTable : registeredTables)
        {
            if (!configTables.contains(registeredTable))
            {

                LOGGER.warn("Query set configuration - detected deleted table: " + registeredTable + ". Use Admin Console to remove query sets.");
                deletionsDetected = true;
            }
        }
        if (LOGGER.isDebugEnabled() && !deletionsDetected)
        {
            LOGGER.debug("Query set configuration - no deleted tables detected");
        }
        // The OR keeps a true value set earlier in this read by new tables or versions.
        updatesDetected.set(updatesDetected.get() || deletionsDetected);
    }

    private void checkAgainstPreviousVersionNumbers(final String name, final Integer version)
    {
        // All registered versions for the name; each one must be lower than the new version.
        final Map<Integer, QuerySetInfo> allVersions = querySetRegistry.getAllRegisteredVersions(name);

        if (!allVersions.isEmpty())
        {
            // If the new version is not greater than any other version throw an exception
            allVersions.forEach((previousVersion, value) -> checkVersions(name, version, previousVersion));
        }
    }

    private void checkVersions(final String querySetName, final Integer newVersion, final Integer previousVersion)
    {
        // E.g. with versions 1 and 3 registered, a new version 2 is rejected because 3 >= 2, while
        // version 4 passes every check.
        if (previousVersion >= newVersion)
        {
            throw new InvalidQuerySetConfigFileException(LOGGER, "query.accelerator.config.error.rejected-version",
                    querySetName, previousVersion);
        }
    }

    /**
     * Adds the table creation script to the list and creates a corresponding QuerySetInfo object
     * This is registered and added to the query cache.
     */
    private void addTable(final List<File> scripts, final QuerySetDetails querySetDetails)
    {
        final String name = querySetDetails.getName();
        final Integer version = querySetDetails.getVersion();

        // One temp .sql file per new query set, named from the query set name plus a "-"
        // separator.
        final File file = getTempFile(name);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Query sets - creating table script for : " + name + " version: " + version);
        }
        // The writer fills the file with the table DDL and returns the QuerySetInfo describing the
        // new table.
        final QuerySetInfo querySetInfo = createTableScript(file, querySetDetails, dialect);
        scripts.add(file);

        // Registered before caching so the cache holds the same QuerySetInfo as the registry.
        querySetRegistry.registerQuerySet(name, version, querySetInfo);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Query sets - adding to cache: " + (querySetInfo.getTableName()));
        }
        queryAcceleratorCache.put(querySetInfo.getTableName(), querySetInfo);
    }

    /**
     * Checks if the QuerySet is registered and sets the status to OBSOLETE.
     * It is then removed from the cache and the registry.
     * Finally if it was present, the DB table is dropped.
     * This is a complex scenario as it should operate for either a LIVE table or an INPROGRESS table.
     *
     * @param name
     * @param version
     * @return provides an indication as to whether the table was registered or not.
     */
    private boolean deRegisterAndDropTable(final String name, final Integer version)
    {
        // Marks the version OBSOLETE, which also rewrites its cache entry, before removing it from
        // both cache and registry.
        boolean deregistered = false;
        if (querySetRegistry.isRegistered(name, version))
        {
            updateRegisteredStatus(name, version, QuerySetStatus.OBSOLETE);
            removeFromCacheAndDeregisterQuerySet(name, version);
            deregistered = true;
        }

        try
        {
            // The drop does not depend on registration, so a table left in the database without a
            // registry entry is still dropped; the return value reflects only whether it was
            // registered.
            if (isTableInDatabase(name, version))
            {
                final String affixedTableName = QuerySetUtils.getSqlTableName(name, version);
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Query sets - dropping from database: table: " + affixedTableName);
                }
                rqaDataDefinition.dropTable(affixedTableName);
            }
            return deregistered;
        }
        catch (final SQLException e)
        {
            // The SQLException handled here comes from dropping the table; it is logged and
            // rethrown as QuerySetSQLException with only its message.
            LOGGER.warn(e.getMessage());
            throw new QuerySetSQLException(e.getMessage());
        }
    }

    private void removeFromCacheAndDeregisterQuerySet(final String name, final Integer version)
    {
        // Must match the key used on insert, QuerySetInfo.getTableName(), or the cache entry would
        // remain after deregistration.
        final String tableName = QuerySetUtils.getSqlTableName(name, version);
        if (queryAcceleratorCache.contains(tableName))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query sets - removing table: " + tableName + " from query set cache");
            }
            queryAcceleratorCache.remove(tableName);
        }
        // Deregisters whether or not a cache entry was found.
        querySetRegistry.deregisterQuerySet(name, version);
    }

    private Set<String> getAllQuerySetTableNamesFromDb()
    {
        return rqaDataDefinition.getAllQuerySetTableNames();
    }

    /**
     * Update the status internally in the registry and the cache.
     * Note: this method changes status unconditionally, it does not enforce state machine rules.
     *
     * @param name
     * @param version
     * @param status
     */
    @Override
    public void updateRegisteredStatus(final String name, final Integer version, final QuerySetStatus status)
    {
        // Registry first, then the entry is read back from the registry and overwrites the cache
        // entry, so the cache carries the new status.
        querySetRegistry.setStatus(name, version, status);
        final QuerySetInfo updatedQsi = querySetRegistry.getQuerySetInfo(name, version);
        final String cacheKey = updatedQsi.getTableName();
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Query sets - updating registered status of: " + cacheKey + " to " + status + " in query set cache");
        }
        queryAcceleratorCache.put(cacheKey, updatedQsi);
    }

    /**
     * Update the status of a registered query set, or register the query set with the given status
     * if it is not registered yet.
     * Note: this method changes status unconditionally, it does not enforce state machine rules.
     *
     * @param name
     * @param version
     * @param status
     * @param querySetInfo
     */
    @Override
    public void updateRegisteredStatus(final String name, final Integer version, final QuerySetStatus status,
            final QuerySetInfo querySetInfo)
    {
        // A registered version only has its status changed; an unregistered one is registered with
        // a copy of the given info carrying the new status, then cached under its table name.
        if (querySetRegistry.isRegistered(name, version))
        {
            updateRegisteredStatus(name, version, status);
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Query set not previously registered. Now registering query set " + name + " version " + version);
            }
            final QuerySetInfo registeredQsi = new QuerySetInfoImpl(querySetInfo, status);
            querySetRegistry.registerQuerySet(
                    name,
                    version,
                    registeredQsi);
            queryAcceleratorCache.put(registeredQsi.getTableName(), registeredQsi);
        }
    }

    private String acquireLock(final JobLockService.JobLockRefreshCallback lockCallback)
    {
        // Throws LockAcquisitionException when the lock is held, leaving the caller's token null
        // so nothing is released.
        final String lockToken = jobLockService.getLock(LOCK_QNAME, LOCK_TTL);
        // The callback lets the lock service keep refreshing the lock while isActive returns true.
        jobLockService.refreshLock(lockToken, LOCK_QNAME, LOCK_TTL, lockCallback);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("lock acquired: " + LOCK_QNAME + ": " + lockToken);
        }
        return lockToken;
    }

    private void releaseLock(final LockCallback lockCallback, final String lockToken)
    {
        if (lockCallback != null)
        {
            // Stops the refresh before releasing, so the lock is not refreshed after it has been
            // given up.
            lockCallback.running.set(false);
        }
        if (lockToken != null)
        {
            jobLockService.releaseLock(lockToken, LOCK_QNAME);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Lock released: " + LOCK_QNAME + ": " + lockToken);
            }
        }
    }

    private List<String> getAllConfigFileTableNames(final List<QuerySetDetails> list)
    {
        final List<String> tableNames = new ArrayList<>();
        for (final QuerySetDetails q : list)
        {
            // Collects plain query set names, the values that checkForDeletedTables compares with
            // registered names.
            tableNames.add(q.getName());
        }
        return tableNames;
    }

    private File getTempFile(final String prefix)
    {
        // E.g. the prefix "docs" gives a temp file whose name starts with "docs-" and ends with
        // ".sql".
        return TempFileProvider.createTempFile(prefix + "-", ".sql");
    }

    private QuerySetInfo createTableScript(final File file, final QuerySetDetails tableDetails, final Dialect dialect)
    {
        // The writer is chosen by database dialect, so the generated DDL matches the configured
        // database.
        final QuerySetSqlWriter sqlWriter = QuerySetSqlWriterFactory.getSqlWriter(dialect, querySetHelper);
        return sqlWriter.write(file, tableDetails);
    }

    private Set<QuerySetInfo> getCacheValues()
    {
        // Builds a snapshot from the cache keys, so the caller can filter or iterate it freely.
        final Set<QuerySetInfo> values = new HashSet<>(queryAcceleratorCache.getKeys().size());
        for (final String key : queryAcceleratorCache.getKeys())
        {
            values.add(queryAcceleratorCache.get(key));
        }
        return values;
    }

    // Creates the finder used to load the query set config files.
    protected QuerySetConfigFileFinder newQuerySetConfigFinder()
    {
        // Protected so a subclass can supply a different finder.
        return new QuerySetConfigFileFinder(OBJECT_MAPPER);
    }

    protected void sortQuerySetOverviewList(final List<QuerySetOverview> querySetOverviews)
    {
        // E.g. a v1, b v2, a v3 sorts to a v3, a v1, b v2.
        Collections.sort(querySetOverviews, (o1, o2) ->
        {
            final int result = o1.getName().compareTo(o2.getName());
            if (result == 0)
            {
                // names match, most recent versions first
                return o2.getVersion().compareTo(o1.getVersion());
            }
            return result;
        });
    }

    /**
     * Allows the locked code to determine if the lock is lost or not
     */
    private static class LockCallback implements JobLockService.JobLockRefreshCallback
    {
        /**
         * Starts true; set false by releaseLock when the read ends or by lockReleased when the
         * lock service reports the lock gone.
         */
        final AtomicBoolean running = new AtomicBoolean(true);

        @Override
        public boolean isActive()
        {
            return running.get();
        }

        @Override
        public void lockReleased()
        {
            // Makes isActive return false, so the lock service stops refreshing a lock it no
            // longer holds.
            running.set(false);
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Lock release notification: " + LOCK_QNAME);
            }
        }
    }

    /**
     * Bound by readConfigFilesImpl so population of new tables waits until the creating
     * transaction has committed.
     */
    public class QuerySetUpdateTransactionListener extends TransactionListenerAdapter
    {
        @Override
        public void afterCommit()
        {

            final RetryingTransactionHelper.RetryingTransactionCallback<Void> work = () ->
            {
                // populate required tables after commit
                AuthenticationUtil.runAs(() ->
                {
                    // Run as the system user, so population does not depend on the user whose call
                    // triggered the read.
                    populateRequiredTables();
                    return null;
                }, AuthenticationUtil.getSystemUserName());
                return null;
            };

            // Runs in a new read-write transaction, since the committed transaction can no longer
            // be used and the new tables are visible only after commit.
            transactionService.getRetryingTransactionHelper().doInTransaction(work, false, true);
        }
    }
}
