/* Stand-in of the host (Alfresco) type ConfigFileFinder: reads every JSON file of a folder (file path, "file:" URL or "classpath:" location) and hands each parsed file to readJson. */
package org.alfresco.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.logging.Log;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.ResourceUtils;

/**
 * Finds and parses the JSON configuration files of a folder.
 */
public abstract class ConfigFileFinder
{
    private final ObjectMapper jsonObjectMapper;

    /**
     * @param jsonObjectMapper the mapper used to parse the files
     */
    public ConfigFileFinder(ObjectMapper jsonObjectMapper)
    {
        this.jsonObjectMapper = jsonObjectMapper;
    }

    /**
     * Reads every *.json file (sorted by name) in the folder and calls {@link #readJson} for each.
     *
     * @param path a folder: plain file path, "file:" URL or "classpath:" location
     * @param log  the log errors are written to
     * @return true if every file was read and parsed; a missing folder has no files and returns true
     */
    public boolean readFiles(String path, Log log)
    {
        String location = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (!ResourceUtils.isUrl(location))
        {
            location = ResourceUtils.FILE_URL_PREFIX + location;
        }

        Resource[] resources;
        try
        {
            resources = new PathMatchingResourcePatternResolver().getResources(location + "/*.json");
        }
        catch (IOException e)
        {
            log.debug("No config files found in " + path + ": " + e.getMessage());
            return true;
        }
        Arrays.sort(resources, Comparator.comparing(r -> String.valueOf(r.getFilename())));

        boolean successReadingFiles = true;
        for (Resource resource : resources)
        {
            String readFromMessage = "file " + resource.getFilename();
            try (InputStream in = resource.getInputStream())
            {
                JsonNode jsonNode = jsonObjectMapper.readTree(in);
                if (log.isDebugEnabled())
                {
                    log.debug("Reading " + readFromMessage);
                }
                readJson(jsonNode, readFromMessage, path);
            }
            catch (IOException e)
            {
                log.error("Error reading " + readFromMessage + ". " + e.getMessage());
                successReadingFiles = false;
            }
        }
        return successReadingFiles;
    }

    /**
     * Handles one parsed file.
     *
     * @param jsonNode        the parsed file content
     * @param readFromMessage a description of the source, e.g. "file name.json"
     * @param baseUrl         the folder the file was read from
     */
    protected abstract void readJson(JsonNode jsonNode, String readFromMessage, String baseUrl);
}
