/* Stand-in of the host (Alfresco) type ScriptExecutorImpl: runs a ";"-separated SQL script with Spring's ScriptUtils on a connection of the current transaction. */
package org.alfresco.repo.domain.schema.script;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * {@link ScriptExecutor} on a data source.
 */
public class ScriptExecutorImpl implements ScriptExecutor
{
    private static final Log LOGGER = LogFactory.getLog(ScriptExecutorImpl.class);

    private final ResourceLoader resourceLoader = new DefaultResourceLoader();
    private DataSource dataSource;

    /**
     * @param dataSource the repository data source
     */
    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    @Override
    public void executeScriptUrl(String scriptUrl) throws Exception
    {
        // The URL is used as given, without the host's ${db.script.dialect} substitution, and only
        // plain SQL runs, without the host's --ASSIGN and --FOREACH directives.
        Resource script = resourceLoader.getResource(scriptUrl);
        if (!script.exists())
        {
            throw new IllegalArgumentException("SQL script not found: " + scriptUrl);
        }
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Executing SQL script " + scriptUrl);
        }
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try
        {
            ScriptUtils.executeSqlScript(connection, new EncodedResource(script, StandardCharsets.UTF_8));
        }
        finally
        {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }
}
