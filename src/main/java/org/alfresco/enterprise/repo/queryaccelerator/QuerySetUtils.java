package org.alfresco.enterprise.repo.queryaccelerator;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.util.Pair;

/**
 * Builds and parses table names of the form alf_qs_<name>_v<version>.
 */
public class QuerySetUtils
{
    public static final String TABLE_NAME_PREFIX = "alf_qs_";
    public static final String VERSION_PREFIX    = "_v";

    private QuerySetUtils() {}

    /**
     * Returns name version pair for the query set table name that is if tableName is alf_qs_JaxRsQuerySet_v1, it will
     * return us the pair {JaxRsQuerySet, 1}
     *
     * @param tableName the query set table name.
     * @return the name and version.
     */
    public static Pair<String, Integer> getNameVersionPair(String tableName)
    {
        int      tableNamePrefixLength = TABLE_NAME_PREFIX.length();
        // lastIndexOf splits at the final suffix even when the name itself contains "_v":
        // "alf_qs_my_view_v3" gives {"my_view", 3}.
        int      verPrefixIndex        = tableName.lastIndexOf(VERSION_PREFIX);
        // The prefix is skipped by length, not checked. A name with no "_v" fails here with
        // StringIndexOutOfBoundsException, not with the error below.
        String   querySetName          = tableName.substring(tableNamePrefixLength, verPrefixIndex);
        String   verStr                = tableName.substring(verPrefixIndex + VERSION_PREFIX.length());
        try
        {
            int querySetVersion = Integer.parseInt(verStr);
            return new Pair<>(querySetName, querySetVersion);
        }
        catch (NumberFormatException ex)
        {
            throw new AlfrescoRuntimeException("Invalid version number [" + verStr + "] for table name: " + tableName);
        }
    }

    /**
     * Returns a SQL table name using the given {@code name} and {@code version}.
     *
     * @param name    the query set table name.
     * @param version the version.
     * @return the SQL table name.
     */
    public static String getSqlTableName(String name, Integer version)
    {
        // Inverse of getNameVersionPair: ("JaxRsQuerySet", 1) gives "alf_qs_JaxRsQuerySet_v1".
        return TABLE_NAME_PREFIX + name + VERSION_PREFIX + version;
    }
}
