package org.alfresco.enterprise.repo.queryaccelerator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.alfresco.enterprise.repo.queryaccelerator.model.QuerySetDetails;
import org.alfresco.util.ConfigFileFinder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the implementation for the QuerySet config file finder used by the Query Accelerator to read the
 * query set configuration JSON files.
 */
public class QuerySetConfigFileFinder extends ConfigFileFinder
{

    private static final Log LOGGER = LogFactory.getLog(QuerySetConfigFileFinder.class);

    private final ObjectMapper objectMapper;
    private final Set<QuerySetDetails> querySets;

    public QuerySetConfigFileFinder(final ObjectMapper objectMapper)
    {
        super(objectMapper);
        this.objectMapper = objectMapper;
        // Insertion order is kept, and query sets that compare equal are stored once.
        this.querySets = new LinkedHashSet<>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readJson(JsonNode jsonNode, String readFromMessage, String baseUrl)
    {
        try
        {
            // A file that fails conversion is logged and skipped. The other files still load, and
            // the exception does not propagate.
            QuerySetDetails qsDetails = objectMapper.convertValue(jsonNode, QuerySetDetails.class);
            querySets.add(qsDetails);
        }
        catch (Exception e)
        {
            LOGGER.error("Error reading " + readFromMessage + ". " + e.getMessage());
        }
    }

    /**
     * Loads the query accelerator configuration files found in the specified path.
     *
     * @return <code>true</code> if the configuration files were successfully loaded; <code>false</code> otherwise
     */
    public boolean loadConfigFiles(String path)
    {
        return readFiles(path, LOGGER);
    }

    public List<QuerySetDetails> getQuerySets()
    {
        // This returns an unmodifiable copy. The set is never cleared, so query sets from earlier
        // loads remain.
        return List.copyOf(querySets);
    }

}
